/*
 * Handles template requests from the page, chosen by the integer "type" in a JSON message. Type 1
 * saves a page locally and returns its id, while types 2 and 4 start background tasks that upload
 * a page or app file as multipart posts. Types 3 and 5 download a template into parPath through
 * downloadFileNow. After an upload, the server's JSON reply supplies an id that is written back
 * into the local tables through ParTB.rawSql. A reply without the expected id throws, and the
 * error is only logged.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.os.AsyncTask;

import java.io.File;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MATemplates {

	WvCustom wv;
	public MATemplates(WvCustom wvCustom){
		 wv=wvCustom;
	}
	
	/**
	 * Only type 1 yields a non-empty result. Other types, unknown types and any exception, which
	 * is only logged, leave the empty string. Cases 2 and 4 return before their upload finishes.
	 */
	public String translateTemplates(String message) {
		String retValue="";
		try{
			JSONObject j = new JSONObject(message);
			switch(j.getInt("type")){
				case 1: //local save
					retValue=manageLocalPage(j.getString("pageid"),j.getString("recid"));
					break;
				case 2: //upload template page 
					RunUploadPage r= new  RunUploadPage();
					r.pageID=j.getString("pageid");
					r.tNail=j.getString("tnail");
					r.pageName=j.getString("pageName");
					r.pageDesc=j.getString("pageDesc");
					r.execute();
					break;
				case 3: //download:use page template
					// Page downloads are saved under the page id, while app downloads in case 5
					// are saved under the app name.
					String urlPage=wv.pageHolder.regServer+"pagetemplates/"+j.getString("pageid")+".page";
					String destPage=wv.pageHolder.mutl.parPath+j.getString("pageid")+".makeapp"; 
					wv.pageHolder.downloadFileNow(urlPage, destPage,j.getString("pageName"),"2");
					break;
				case 4: //uplpad templateApp
					RunUploadAppTemplate uA= new  RunUploadAppTemplate();
					uA.appID=j.getString("appid");
					uA.appName=j.getString("appName");
					uA.appDesc=j.getString("appDesc");
					uA.tNail=j.getString("tnail");
					uA.execute();
					break;
				case 5: //download template app
					String url=wv.pageHolder.regServer+"apptemplates/"+j.getString("appid")+".app";
					String dest=wv.pageHolder.mutl.parPath+j.getString("appName")+".makeapp"; 
					wv.pageHolder.downloadFileNow(url, dest,j.getString("appName"),"1");
					break;
			}
		}catch(Exception e){
			wv.pageHolder.mutl.pLog("translateTemplate Error:"+e.getMessage());
		}
		return retValue;
	}
	private class RunUploadPage extends AsyncTask<Integer, Integer, String> {
		String pageID;
		String tNail;
		String pageName;
		String pageDesc;
		@Override
		 protected String doInBackground(Integer... params) {
			uploadPageTemplate(pageID,tNail,pageName,pageDesc);
		    return null;
		 }
	}
	private class RunUploadAppTemplate extends AsyncTask<Integer, Integer, String> {
		String appID;
		String appName;
		String appDesc;
		String tNail;
		@Override
		 protected String doInBackground(Integer... params) {
			uploadAppTemplate(appID,tNail,appName,appDesc);
		    return null;
		 }
	}
	/**
	 * Appends {"Key":key,"Value":value} to arr. If building the object fails, the entry is
	 * silently skipped.
	 */
	private void placeInJsonArray(JSONArray arr ,String key,String value){
		try{
			JSONObject json = new JSONObject();
		    json.put("Key", key);
		    json.put("Value", value);
			arr.put(json);
		}catch(Exception e){
		}
	}
	/**
	 * Fetches a page template from the server and passes it to the addFromTemplate script on
	 * wvTemplateCaller rather than on wv.
	 */
	private class UsePageTemplate  extends AsyncTask<Integer, Integer, String> {
		String pageID;
		String pageName;
		String pageDesc;
		@Override
		 protected String doInBackground(Integer... params) {
			wv.pageHolder.showHidePbar(true);
			JSONArray header = new JSONArray();
			JSONArray payload = new JSONArray();
			String pInfo;
			//Build header params
			placeInJsonArray(header,"CONTENT-TYPE","application/json");
			placeInJsonArray(header,"acccept","application/json");
			//Build payload params
			placeInJsonArray(payload,"pageid",pageID);			
			// Builds the {"params":{url,header,payload}} shape that HTTPPostNow takes. If this
			// fails, an incomplete message is still posted.
			JSONObject message = new JSONObject();
			try{
				JSONObject params2 = new JSONObject();
				params2.put("url", "makeappserver/pagetemplate.php");
				params2.put("header", header);
				params2.put("payload", payload);
				message.put("params",params2);
			}
			catch(Exception e){
				wv.pageHolder.mutl.pLog("UsePageTemplate Error"+e.getMessage());
			}
			 // The reply is placed unquoted into the script, so it has to be a valid script
			 // expression such as JSON. pageName, by contrast, goes through Q before it is
			 // inserted.
			 pInfo=wv.pageHolder.mutl.HTTPPostNow(message.toString());	
			 wv.pageHolder.showHidePbar(false);
			 pageName=wv.pageHolder.mutl.Q(pageName);
			 wv.pageHolder.mutl.pLog(pageName);
			 wv.pageHolder.runScript("javascript:addFromTemplate("+pInfo+","+pageName+") ",wv.pageHolder.wvTemplateCaller);
		    return null;
		 }
	}
	/**
	 * Uploads the file named by wv.ParName together with the registration id and the app details.
	 * The result is always an empty string.
	 */
	private String uploadAppTemplate(String appID,String tnail,String appname,String appdesc){
		String retValue="";
		File file = new File(wv.ParName);
		HttpClient client = new DefaultHttpClient();
		try{
	    	String postURL = wv.pageHolder.regServer+"uploadapptemplate.php";
	    	HttpPost post = new HttpPost(postURL);
	    	FileBody bin = new FileBody(file);
	    	
	    	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	    	reqEntity.addPart("app-file", bin);
	    	reqEntity.addPart("regid", new StringBody(wv.pageHolder.getRegID()));
	    	reqEntity.addPart("tnail", new StringBody(tnail));
	    	reqEntity.addPart("appid", new StringBody(appID));
	    	reqEntity.addPart("appname", new StringBody(appname));
	    	reqEntity.addPart("appdesc", new StringBody(appdesc));
	    	
	    	post.setEntity(reqEntity);
	    	HttpResponse response = client.execute(post);
	    	HttpEntity resEntity = response.getEntity();
	    	String responseBody = EntityUtils.toString(resEntity);
	    	// An empty reply skips the database step. Otherwise the returned appid is written to
	    	// F_167 of every row in DT_1026, because the update has no where clause. Single quotes
	    	// are doubled so the value stays inside the SQL literal.
	    	if(responseBody.length()>0){
	    		JSONObject j= new JSONObject(responseBody);	
	    		ParTB dbParams= new ParTB(wv.pageHolder,wv.ParName,wv.FormID);
	    		dbParams.getFromData=true;
	    		String sql="update DT_1026 set F_167 ='"+j.getString("appid").replace("'", "''")+"'" ;
	    		dbParams.rawSql("DT_1026", sql, false);
	    	}
		}catch(Exception e){
			wv.pageHolder.mutl.pLog("uploadAppTemplate Error"+e.getMessage());
		}finally{
			// Runs on success and on failure, so the client's connections are released either way.
			client.getConnectionManager().shutdown();
		}
		return retValue;
	}
	/**
	 * Uploads the page file named by pageID, then replaces the local id with the one the server
	 * returns.
	 */
	private String uploadPageTemplate(String pageID,String tnail,String pagename,String pagedesc){
		String retValue="";
		String maFile=wv.pageHolder.mutl.pageTemplatePath+pageID+".makeapp";
		File file = new File(maFile);
		HttpClient client = new DefaultHttpClient();
		try{
	    	String postURL = wv.pageHolder.regServer+"uploadpage.php";
	    	HttpPost post = new HttpPost(postURL);
	    	FileBody bin = new FileBody(file);
	    	
	    	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	    	reqEntity.addPart("page-file", bin);
	    	reqEntity.addPart("regid", new StringBody(wv.pageHolder.getRegID()));
	    	reqEntity.addPart("tnail", new StringBody(tnail));
	    	reqEntity.addPart("pageid", new StringBody(pageID));
	    	reqEntity.addPart("pagename", new StringBody(pagename));
	    	reqEntity.addPart("pagedesc", new StringBody(pagedesc));
	    	
	    	post.setEntity(reqEntity);
	    	HttpResponse response = client.execute(post);
	    	HttpEntity resEntity = response.getEntity();
	    	String responseBody = EntityUtils.toString(resEntity);
	    	wv.pageHolder.mutl.pLog(responseBody);
	    	if(responseBody.length()>0){
	    		JSONObject j= new JSONObject(responseBody);	
	    		ParTB dbParams= new ParTB(wv.pageHolder,wv.ParName,wv.FormID);
	    		dbParams.getFromData=true;
	    		// Only rows still holding the old id are changed. For example, old id "a1" and
	    		// returned id "b2" turn F_3005 from "a1" to "b2".
	    		String sql="update DT_3001 set F_3005 ='"+j.getString("pageid").replace("'", "''")+"' where F_3005 ='"+pageID.replace("'", "''")+"'" ;
	    		dbParams.rawSql("DT_3001", sql, false);
	    		//And update the downloaded page version
	    		String maFileNew=wv.pageHolder.mutl.pageTemplatePath+j.getString("pageid")+".makeapp";
	            File from      = new File(maFile);
	        	File to = new File(maFileNew);
	        	if (from.exists()){
	        		wv.pageHolder.mutl.pLog("new"+maFileNew);
	        		from.renameTo(to);
	        	}
	    	}
		}catch(Exception e){
			wv.pageHolder.mutl.pLog("uploadPageTemplate Error"+e.getMessage());
		}finally{
			client.getConnectionManager().shutdown();
		}
		return retValue;
	}
	
	/**
	 * An empty pageID means the page has never been saved. A random UUID is stored in F_3005 of
	 * the row with the given rec_id and becomes the page id that is returned.
	 */
	private String manageLocalPage(String pageID,String recid){
		//We check if the pageid was there before saving if not then we
		//update the db with the guid and - recid.
		//Open the page in Makeapp
		if(pageID.length()==0){ //Saveing for first time
			String guid = UUID.randomUUID().toString();
			ParTB dbParams= new ParTB(wv.pageHolder,wv.ParName,wv.FormID);
			dbParams.getFromData=true;
			// If recid is not a number, parseLong throws. translateTemplates then catches the
			// error, logs it and returns an empty string.
			String sql="update DT_3001 set F_3005 ='"+guid+"' where rec_id="+Long.parseLong(recid.trim()) ;
			dbParams.rawSql("DT_3001", sql, false);
			pageID=guid;
		}
		String maFile=wv.pageHolder.mutl.pageTemplatePath+pageID+".makeapp";
		File file = new File(maFile);
		// A page with no file yet starts as a copy of the BlankPage.makeapp asset, so newForm
		// always opens an existing path.
		if(!file.exists()){
			wv.pageHolder.mutl.copyAssets("BlankPage.makeapp", pageID+".makeapp", wv.pageHolder.mutl.pageTemplatePath);	
		}
		
		wv.pageHolder.newForm(maFile, "1052", "1","",wv.FormGuid,"","","",false);
		return pageID;
	}
}
