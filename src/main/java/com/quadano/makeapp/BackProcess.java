/*
 * Runs page actions for the app's forms through a shared PageHolder. runActionPage and manualExec
 * both end in pageHolder.newForm: the first runs on the calling thread with IDs read from a JSON
 * object, and the second runs on an AsyncTask worker with a form ID taken from a message string.
 * execBPData scans BPCollection on a worker thread for entries whose parname and param match a
 * page name and a table ID.
 */
package com.quadano.makeapp;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackProcess {
    private MyUtils mutl = new MyUtils();

   public PageHolder pageHolder = new PageHolder();
   /**
    * Each entry is a JSON object carrying parname, param and an integer type, and execBPData reads
    * all three.
    */
   public JSONArray BPCollection = new JSONArray();

    public void execBPData(String pName,String tbID)
    {
        ExecBPDataAsync e = new ExecBPDataAsync();
        e.pName=pName;
        e.tbID=tbID;
        e.execute();

    }


    public void manualExec(String message,String parName)
    {
        String fID = pageHolder.mutl.getJsonFieldString("runActionPage", message, "formID");
        ManualExecAsync m = new ManualExecAsync();
        m.pName=parName;
        m.fID=fID;
        m.execute();
        mutl.pLog("manual fire");

    }


    public void runActionPage(JSONObject j)
    {
        mutl.pLog("Background Process Triggered:"+j.toString());

        // Both start empty, so if the formid or parname key is missing, the error is logged and
        // newForm still runs with an empty value.
        String formID="";
        String parName="";
        try{
            formID =  j.getString("formid");
            parName = j.getString("parname");

        }catch(Exception e)
        {
            mutl.pLog("runaction page error:" + e.getMessage());
        }

        pageHolder.newForm(parName, formID, "1", "", "", "", "", "",true);
    }

    private class ExecBPDataAsync extends AsyncTask<Integer,Integer,String>
    {
        String pName;
        String tbID;

        @Override
        protected String doInBackground(Integer... integers) {
            // Table IDs arrive with a prefix, so DT_12 becomes 12 before it is compared with each
            // entry's param.
            tbID = tbID.replace("DT_","");
            for(int i =0; i < BPCollection.length();i++)
            {
                JSONObject j;
                // A malformed entry is logged and skipped, and the scan carries on with the next
                // index.
                try{
                    j = BPCollection.getJSONObject(i);
                    if (j.getString("parname").equals(pName))
                    {
                            if (j.getString("param").equals(tbID))
                            {
                                if (j.getInt("type")==1)
                                {

                                } else if (j.getInt("type")==2)
                                {

                                }

                            }
                    }
                }catch(Exception e)
                {
                    mutl.pLog("execbpdata page error:" + e.getMessage());
                }

            }

            return null;
        }
    }

    private class ManualExecAsync extends AsyncTask<Integer,Integer,String>
    {
        String pName;
        String fID;
        @Override
        protected String doInBackground(Integer... integers) {
            pageHolder.newForm(pName, fID, "1", "", "", "", "", "",true);
            return null;
        }
    }

}
