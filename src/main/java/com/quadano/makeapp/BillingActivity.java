/*
 * Confirms and runs a one-time Google Play purchase through the anjlab BillingProcessor,
 * configured by a billparameters JSON extra and an action extra. The Yes button starts the
 * purchase, and the library then calls onProductPurchased or onBillingError; Cancel does not
 * involve the library. Each of these three exits finishes with RESULT_OK and an intent carrying a
 * status (ok or error) and two strings, productPerc and productPeso. Each string is a setvariable
 * command that names a variable from billparameters and gives the value to store, which is 0 on
 * every path except success.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.quadano.shschem1.R;

import org.json.JSONObject;

public class BillingActivity extends Activity implements BillingProcessor.IBillingHandler{
    BillingProcessor bp;
    public MyUtils mutl = new MyUtils();
    Button cancel;
    Button yes;
    private View view;
    /**
     * Product ID read from billparameters; both the purchase and the consume step use it.
     */
    String pID = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        cancel = findViewById(R.id.btnCancel);
        yes = findViewById(R.id.btnYes);

        bp = new BillingProcessor(this, "YOUR_LICENSE_KEY", this);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent resultIntent = new Intent();

                    mutl.pLog("BUY: CANCEL");

                    String productPerc="";
                String productPeso="";
                // On cancel only the two variable names are read, because both values are reported
                // as 0.
                String billparameters = getIntent().getExtras().getString("billparameters");
                JSONObject json;
                try{
                    json = new JSONObject(billparameters);
                    productPerc = json.getString("productPerc");
                    productPeso = json.getString("productPeso");
                }catch(Exception e)
                {
                    mutl.pLog("Error runform:" + e.getMessage());
                }
                resultIntent.putExtra("status", "error");
                // With productPerc set to credits, the extra reads
                // {method:'setvariable',VariableName:credits, value:0,getVar:false}; the name is
                // inserted as given, without quotes.
                resultIntent.putExtra("productPerc","{method:'setvariable',VariableName:" + productPerc + ", value:" + 0 + ",getVar:false}");
                resultIntent.putExtra("productPeso","{method:'setvariable',VariableName:" + productPeso + ", value:" + 0 + ",getVar:false}");
                setResult(RESULT_OK, resultIntent);
            finish();
            }
        });

        yes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v){

                // Without one-time purchase support the tap does nothing and the screen stays
                // open.
                if(bp.isOneTimePurchaseSupported()) {
                    try {
                        JSONObject json = new JSONObject(getIntent().getExtras().getString("billparameters"));
                        pID = json.getString("pID");
                    } catch (Exception e) {}
                    // The outcome arrives later through onProductPurchased or onBillingError, and
                    // each of them closes this screen.
                    bp.purchase(BillingActivity.this, pID);
                    mutl.pLog("BILLING : PROCESSING");
                }
            }
        });


    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

        mutl.pLog("BUY: SUCCESS");

        try{
            JSONObject json = new JSONObject(getIntent().getExtras().getString("billparameters"));
            pID = json.getString("pID");
        }catch(Exception e){}

        // When the action is consume, the purchase is consumed so the same product can be bought
        // again; any other action leaves it owned.
        if (getIntent().getExtras().getString("action").equals("consume")) {
            bp.consumePurchase(pID);
            mutl.pLog("BILLING : CONSUMED " + pID);
        }else
            mutl.pLog("BILLING : PURCHASED");

        String productPerc="";
        String productPeso="";
        String percAmt = "";
        String pesoAmt = "";
        Intent resultIntent = new Intent();
String billparameters = getIntent().getExtras().getString("billparameters");
        JSONObject json;
        try{
            json = new JSONObject(billparameters);
            productPerc = json.getString("productPerc");
            productPeso = json.getString("productPeso");
            // amtPerc and amtPeso hold the values to store: productPerc points with amtPerc 50
            // yields VariableName:points, value:50. If parsing fails partway, any field not yet
            // read stays empty.
            percAmt = json.getString("amtPerc");
            pesoAmt = json.getString("amtPeso");

        }catch(Exception e)
        {
            mutl.pLog("Error runform:" + e.getMessage());
        }
        mutl.pLog("NEED:" + productPerc);
        mutl.pLog("NEED:" + productPeso);
        // The status extra tells the caller whether the purchase went through, since the result
        // code is RESULT_OK on every path.
        resultIntent.putExtra("status", "ok");
        resultIntent.putExtra("productPerc","{method:'setvariable',VariableName:" + productPerc + ", value:" + percAmt + ",getVar:false}");
        resultIntent.putExtra("productPeso","{method:'setvariable',VariableName:" + productPeso + ", value:" + pesoAmt + ",getVar:false}");
        setResult(RESULT_OK, resultIntent);
        finish();

    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        Intent resultIntent = new Intent();
        mutl.pLog("BUY: ERROR CODE " + errorCode + "THROWABLE " + error);
        String productPerc="";
        String productPeso="";

        String billparameters = getIntent().getExtras().getString("billparameters");
        JSONObject json;
        try{
            json = new JSONObject(billparameters);
            productPerc = json.getString("productPerc");
            productPeso = json.getString("productPeso");

        }catch(Exception e)
        {
            mutl.pLog("Error runform:" + e.getMessage());
        }
        // A billing error reports status error and values of 0, the same as a cancel.
        resultIntent.putExtra("status", "error");
        resultIntent.putExtra("productPerc","{method:'setvariable',VariableName:" + productPerc + ", value:" + 0 + ",getVar:false}");
        resultIntent.putExtra("productPeso","{method:'setvariable',VariableName:" + productPeso + ", value:" + 0 + ",getVar:false}");
        setResult(RESULT_OK, resultIntent);
        finish();

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The library first claims results coming back from the Play purchase flow; only results
        // it does not handle go to the default handling.
        if(!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Releases the processor's connection to the billing service before the activity goes
        // away.
        if (bp != null)
            bp.release();

        super.onDestroy();
    }
}
