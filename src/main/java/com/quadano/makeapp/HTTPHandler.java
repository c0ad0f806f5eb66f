/*
 * Posts a request message in the background and, when the message's type is 0, turns the server's
 * JSON reply into row inserts. RunHTTPReq posts through HTTPPostNow and hands the reply to
 * insertImport. insertImport builds one field collection per returned record, passes each to
 * wv.runInsert, and then reports a {stat,msg} object to the page's pendingCallBack script.
 */
package com.quadano.makeapp;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPHandler {
	
	/**
	 * Gives access to pageHolder, mutl and the insert and script calls that every step here
	 * depends on.
	 */
	public WvCustom wv;
	
	public HTTPHandler(WvCustom wvcustom){
		wv=wvcustom;
	 }
	
	/**
	 * The message must be set on the task before execute, because doInBackground reads it from the
	 * field.
	 */
	public void translatehttp(String message){
		 RunHTTPReq r = new RunHTTPReq();
		   r.message=message;
		   r.execute();
	}
	private String cleanDate(String value) {
	    return value.replace("NZST", "");
	}
	/**
	 * The checks run in order and each later one overwrites msg. For example, an empty reply gives
	 * "Empty Server Response", but a non-empty httpErr replaces that with its own text.
	 */
	private void insertImport(String message,String data ){
			Boolean stat=true;
			String msg="Success";
			if(data.equals("nonetwork")){
				 stat=false;
				 msg="Slow or No Network Connection";
			}
			if(data.length()==0){
				 stat=false;
				 msg="Empty Server Response";
			}
			if(wv.pageHolder.mutl.httpErr.length()>0){
				  stat=false;
				  msg=wv.pageHolder.mutl.httpErr;
				  wv.pageHolder.mutl.pLog(msg);
			}
			if(stat){
			try{
				JSONObject params = new JSONObject(message);
				params = params.getJSONObject("params");
				JSONArray fJ = params.getJSONArray("Fields");
				JSONObject dValue= new JSONObject(data);
				JSONArray dArr=dValue.getJSONArray(params.getString("ReturnSource"));
				for (int i=0;i<dArr.length();i++){
					JSONObject fieldsColl= new JSONObject();
					JSONObject rec=dArr.getJSONObject(i); 
					for (int f=0;f<fJ.length();f++){
						 // Each target field name gets an "F_" prefix. For example, a Field of
						 // "12" becomes the key "F_12".
						 String fName="F_"+fJ.getJSONObject(f).getString("Field").trim();
						 String iField=fJ.getJSONObject(f).getString("Value").trim();
						 // A Value can carry a format after "@". With "created@TIMEINMILLIS",
						 // "created" is read and passed to milliToHr. Any other suffix has "NZST"
						 // stripped by cleanDate and is then converted with convertToDateTime,
						 // using that suffix as the format.
						 int pos=iField.indexOf("@");
						 String value;
						 if (pos >= 0){
							 String dFormat=iField.substring(pos+1);
							 iField=iField.substring(0, pos);
							 value=rec.getString(iField);
							 if(dFormat.equals("TIMEINMILLIS")){
								 value=wv.pageHolder.mutl.milliToHr(value);
							 }else{
								 wv.pageHolder.mutl.pLog(value);
								 value=cleanDate(value);
								 value=wv.pageHolder.mutl.convertToDateTime(value,dFormat);
							 }
						 }else{
							 value=rec.getString(iField);
						 }
						 if(fName.equals("F_3049")){
							 wv.pageHolder.mutl.pLog(iField +":" + value);
						 }
						 fieldsColl.put(fName, value); 
					}
					JSONObject iMsg= new JSONObject();
					//Get source record if avaialable 
					String rID="";
					// A non-empty "recid" names the record key whose value is sent as subSelect.
					// Otherwise subSelect is an empty string.
					if (params.getString("recid").length()>0){
						rID= rec.getString(params.getString("recid"));
					}
					 iMsg.put("tableID", "DT_"+params.getString("TargetTable"));
					 iMsg.put("whereStatement",fieldsColl);
					 iMsg.put("subSelect",rID);
					 wv.runInsert(iMsg.toString());
				}
			}
			catch(Exception e){
				// An exception stops the remaining records, but inserts that already ran stay
				// done. msg keeps its earlier value.
				stat=false;
				wv.pageHolder.mutl.pLog("Insert Import Error:"+e.getMessage());
			} 
			}
			JSONObject retValue= new JSONObject();
			try {
				retValue.put("stat", stat);
				retValue.put("msg", msg);
			} catch (Exception cte) {
			}
			// Runs whether stat ended true or false, so the page callback hears the outcome of
			// every import that gets this far.
			wv.pageHolder.runScript("javascript:pendingCallBack("+retValue.toString()+")",wv);
	 }
	 
 	private class RunHTTPReq extends AsyncTask<Integer, Integer, String> {
		 String message;
		 @Override
		 protected String doInBackground(Integer... params) {
			// The progress bar is shown and hidden around the request only when the WebView is not
			// marked as a background process.
			if(!wv.isBGProcess){
			wv.pageHolder.showHidePbar(true);
			}
			String retValue=wv.pageHolder.mutl.HTTPPostNow(message);
			Integer t=wv.pageHolder.mutl.getJsonFieldInteger("managereg",message, "type");
			// Only type 0 has an action. For any other type the request is still posted and the
			// reply is discarded.
			switch(t){
			    case 0:
			    	//insert into db
			    	wv.pageHolder.mutl.pLog(retValue);
			    	insertImport(message,retValue);
			    	break;
			
			}
			if(!wv.isBGProcess){
			 wv.pageHolder.showHidePbar(false);
			}
		    return null;
		  }
	}	
}
