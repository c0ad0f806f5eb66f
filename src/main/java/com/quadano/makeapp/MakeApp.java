package com.quadano.makeapp;

import android.app.Application;
import android.os.Environment;

import com.talvebex.DBConnDict;

public class MakeApp extends Application {
		 
	 public DBConnDict dbConnDict = new DBConnDict();
	 /**
	  * All data paths are fixed under external storage when the application object is created.
	  */
	 public String dbCoreKey=Environment.getExternalStorageDirectory()+"/MakeApp/systemcore.makeapp";
	 public String myAppsKey=Environment.getExternalStorageDirectory()+"/MakeApp/MyApps.makeapp";
	 public String parPath=Environment.getExternalStorageDirectory()+"/MakeApp/";
	 public int coreVersion;								//version of the system core used
	 public PageHolder mainPageHolder;						  // Page holding system main
	 public MyUtils mutl = new MyUtils();					  //Utility Class 
	 String screen_size;									  //Display density as text
	 String screen_scale;									 //Scale for display 
	 public BackProcess bpE= new BackProcess();
	 
	
	@Override
	public void onCreate() {
		 super.onCreate();
		 setScreenScale();
		 mutl.pLog("This is init");
	  }
	/**
	 * Density above 1.5 is pulled back by 30% of the excess. For example, 2.0 becomes 1.85, so
	 * screen_scale is "185". 3.0 becomes 2.55, giving "255", and 1.0 stays at "100". screen_size
	 * keeps the raw density, such as "2.0".
	 */
	private void setScreenScale(){
		float scale=this.getResources().getDisplayMetrics().density;
	    String scaleStr=Float.valueOf(scale).toString();
	    Float dif1=(float)(scale-1.5);
	    if(dif1>0){ //If display is larger then recude the scale
	      scale=(float)(scale-dif1*.3);
	    }
	    Integer scalePercent=Math.round(scale * 100);
	    screen_size=scaleStr;
	    screen_scale=scalePercent.toString();
	}
}
