/*
 * Lets the user type a redeem code, pick one product from a sorted list and submit them for a
 * server check, then returns the outcome to the calling activity. onCreate fills the product list
 * and prefills the code field from the launching intent's redeem_code extra. Each submit click
 * builds a checker task, which captures the code and the checked product when it is created, and
 * hands it to the shared task queue. The task's execute fills a URL template from the product
 * manager, sends an HTTP GET with the manager's headers, and maps the outcome to one of the four
 * status constants. onPostExecute returns RESULT_OK with the code, the status and, if a row was
 * checked, the product ID; the up button and the back key return RESULT_CANCELED instead.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ULRedeemCodeActivity extends ActionBarActivity implements View.OnClickListener
{
    /**
     * Extra keys shared with the caller: the code key is read from the launching intent, and all
     * three keys are written into the result intent.
     */
    public static final String REDEEM_CODE_KEY           = "redeem_code";
    public static final String REDEEM_CODE_PRODUCT_ID_KEY = "redeem_code_product_id";
    public static final String REDEEM_CODE_STATUS_KEY   = "redeem_code_status";

    /**
     * Status values stored under REDEEM_CODE_STATUS_KEY. NETWORK_ERROR is also reported for any
     * non-200 response and when no product manager is available.
     */
    public static final int    REDEEM_CODE_STATUS_VALID_CODE    = 0;
    public static final int    REDEEM_CODE_STATUS_INVALID_CODE  = 1;
    public static final int    REDEEM_CODE_STATUS_NETWORK_ERROR = 2;
    public static final int    REDEEM_CODE_STATUS_JSON_ERROR    = 3;

    /**
     * Product IDs in sorted order. List positions index into this list, so a checked position maps
     * back to an ID through the adapter.
     */
    private ArrayList<String> productList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.redeem_code_activity);

        // Get the list of available products.
        ULProductManager shared = ULProductManager.getSharedInstance();
        productList = shared.getAvailableProductIDs();

        // Sort it so that it doesn't change on us.
        Collections.sort(productList, new Comparator<String>()
        {
            @Override
            public int compare(String productID1, String productID2)
            {
                return productID1.compareTo(productID2);
            }
        });

        // If we are getting passed in a redeem code from the intent, then we
        // show it.
        String redeemCode = null;
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null)
        {
            redeemCode = intentExtras.getString(ULRedeemCodeActivity.REDEEM_CODE_KEY);
        }
        if (redeemCode != null)
        {
            EditText redeemCodeEditText = (EditText) findViewById(R.id.redeem_code_edit_text);
            if (redeemCodeEditText != null)
            {
                redeemCodeEditText.setText(redeemCode);
            }
        }

        // Set the adapter for the products to choose from.
        ListView listView = (ListView) findViewById(R.id.redeem_code_product_list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The single-choice row layout provides the radio-style check mark. The adapter's items
        // are IDs, but it displays titles.
        listView.setAdapter(new ProductListAdapter(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, productList));

        // Set up the submit button.
        Button submitRedeemCodeButton = (Button) findViewById(R.id.redeem_code_submit_button);
        submitRedeemCodeButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.redeem_code_menu, menu);
        return true;
    }

    /**
     * Shared by the up button and the back key. It returns an empty intent with RESULT_CANCELED,
     * finishes, and plays the reverse slide animation.
     */
    private void cancel()
    {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                cancel();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        // A null view or any other view is ignored. Each click queues a new task, which reads the
        // field and the selection at the moment of the click.
        if (v != null && v.getId() == R.id.redeem_code_submit_button)
        {
            ULRedeemCodeCheckerTask redeemCodeCheckerTask = new ULRedeemCodeCheckerTask();
            ULTaskQueue taskQueue = ULTaskQueue.getInstance();
            taskQueue.addTask(redeemCodeCheckerTask);
        }
    }

    /**
     * Stores the raw product IDs as its items but overrides getItem so the rows show each
     * product's short title. getProductID bypasses that override to recover the ID.
     */
    private class ProductListAdapter extends ArrayAdapter<String>
    {
        public ProductListAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        public String getProductID(int position)
        {
            // Calls the base getItem so the stored ID is returned, not the display title.
            return super.getItem(position);
        }

        @Override
        public String getItem(int position)
        {
            String productID = getProductID(position);
            String result = null;
            ULProductManager shared = ULProductManager.getSharedInstance();
            if (shared != null)
            {
                result = shared.getProductShortTitle(productID);
            }
            else
            {
                // Fallback used when there is no shared manager: the package-style prefix is
                // stripped, so "com.obbelor.android.bookshelf.inappabc" is shown as "abc".
                result = productID.replace("com.obbelor.android.bookshelf.inapp", "");
            }
            return result;
        }
    }

    private class ULRedeemCodeCheckerTask implements ULTaskQueue.ULTask
    {
        /**
         * These fields are set in the constructor, which runs from onClick. execute reads
         * redeemCode and selectedProductID and writes redeemCodeStatus, and onPostExecute reports
         * all three.
         */
        private String redeemCode;
        private String selectedProductID;
        private int    redeemCodeStatus;

        public ULRedeemCodeCheckerTask()
        {
            EditText redeemCodeEditText = (EditText) findViewById(R.id.redeem_code_edit_text);

            // Keep only letters and digits, since the code goes into the URL
            // unencoded.
            redeemCode = redeemCodeEditText.getText().toString().replaceAll("[^A-Za-z0-9]", "");

            ListView listView = (ListView) findViewById(R.id.redeem_code_product_list_view);
            // getCheckedItemPosition returns a negative value (INVALID_POSITION) when no row is
            // checked, which leaves the product ID null.
            int selectedPosition = listView.getCheckedItemPosition();

            if (selectedPosition >= 0)
            {
                ProductListAdapter adapter = (ProductListAdapter) listView.getAdapter();
                selectedProductID = adapter.getProductID(selectedPosition);
            }
            else
            {
                selectedProductID = null;
            }
        }

        @Override
        public void onPreExecute()
        {
            // Nothing to do here.
        }

        @Override
        public void execute() throws Exception
        {
            // Starting from NETWORK_ERROR means that any path which never reaches the JSON parse
            // reports that status. This includes a missing manager and a non-200 response.
            redeemCodeStatus = REDEEM_CODE_STATUS_NETWORK_ERROR;

            ULProductManager productManager = ULProductManager.getSharedInstance();
            if (productManager != null)
            {
                // Compose the URL string.
                HashMap<String, String> requestHeaders = productManager.getRequestHeaders();
                String urlString = productManager.getRedeemCodeCheckerURLTemplate();

                // Each placeholder is replaced literally, and every occurrence of it in the
                // template is replaced.
                urlString = urlString.replace("<CODE>", redeemCode);
                // With no row checked the code is checked for no product.
                urlString = urlString.replace("<PRODUCT>", selectedProductID == null ? "" : selectedProductID);

                // Build the HTTP client with short timeouts.

                try
                {
                    // Set the connection and socket timeouts (in ms).
                    HttpParams myParams = new BasicHttpParams();
                    // The connection attempt is capped at 2.5 s and each socket read at 4 s.
                    // Exceeding either throws, and the general catch below maps that to
                    // NETWORK_ERROR.
                    HttpConnectionParams.setConnectionTimeout(myParams, 2500);
                    HttpConnectionParams.setSoTimeout(myParams, 4000);

                    HttpClient httpclient = new DefaultHttpClient(myParams);

                    HttpGet httpGet = new HttpGet(urlString);
                    // Every header supplied by the product manager is copied onto the request, and
                    // setHeader replaces any earlier value for the same name.
                    for (String key : requestHeaders.keySet())
                    {
                        httpGet.setHeader(key, requestHeaders.get(key));
                    }

                    HttpResponse response = httpclient.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();

                    int responseCode = statusLine.getStatusCode();
                    // The body is read only for a 200 response. Any other code leaves the status
                    // at NETWORK_ERROR.
                    if (responseCode == 200)
                    {
                        // Grab the page.
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                        // Set to empty string and append.
                        String inputLine = "";
                        String responseString = "";
                        try
                        {
                            // readLine strips line terminators, so the lines are joined without
                            // separators. JSON does not depend on those separators.
                            while ((inputLine = in.readLine()) != null)
                            {
                                responseString += inputLine;
                            }
                        }
                        finally
                        {
                            // Close the buffered reader.
                            in.close();
                        }

                        // Parse the JSON to see whether the code is valid.
                        JSONObject json = new JSONObject(responseString);
                        // The body must be a JSON object with a boolean "valid" field. Malformed
                        // JSON, or a missing or non-boolean field, throws JSONException, which is
                        // mapped to JSON_ERROR.
                        redeemCodeStatus = json.getBoolean("valid") ? REDEEM_CODE_STATUS_VALID_CODE : REDEEM_CODE_STATUS_INVALID_CODE;
                    }
                    httpclient.getConnectionManager().shutdown();
                }
                catch (JSONException ex)
                {
                    redeemCodeStatus = REDEEM_CODE_STATUS_JSON_ERROR;
                }
                catch (Exception e)
                {
                    redeemCodeStatus = REDEEM_CODE_STATUS_NETWORK_ERROR;
                }
            }
        }

        @Override
        public void onPostExecute()
        {
            // The result is always RESULT_OK, even for invalid codes or failed checks, so the
            // caller must read the status extra. The product ID extra is left out when no row was
            // checked.
            Intent returnIntent = new Intent();
            returnIntent.putExtra(REDEEM_CODE_KEY, redeemCode);
            returnIntent.putExtra(REDEEM_CODE_STATUS_KEY, redeemCodeStatus);
            if (selectedProductID != null)
            {
                returnIntent.putExtra(REDEEM_CODE_PRODUCT_ID_KEY, selectedProductID);
            }

            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        /**
         * onFailure and cancel do nothing, so the caller receives a result only through
         * onPostExecute.
         */
        @Override
        public void onFailure(Throwable t)
        {
        }

        @Override
        public void cancel()
        {
        }
    }
}
