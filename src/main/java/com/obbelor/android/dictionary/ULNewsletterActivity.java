/*
 * Collects an email address and subscribes it to a newsletter over HTTP. Clicking the join button
 * wraps the typed text in a signup task and hands it to the shared task queue. The task's execute
 * step stores the HTTP status in responseCode, and onPostExecute reads it to choose a success or
 * failure toast, so execute must run first. The home and back actions both close the screen with a
 * slide-out animation.
 */
package com.obbelor.android.dictionary;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ULNewsletterActivity extends ActionBarActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.newsletter_activity);

		Button joinButton = (Button) findViewById(R.id.newsletter_join_button);
		// The activity is the click listener itself, so onClick must check which view fired.
		joinButton.setOnClickListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				result = true;
				finish();
				// Called right after finish so this slide animation replaces the default exit
				// transition.
				overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			}
			break;
			
			default:
			{
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null && v.getId() == R.id.newsletter_join_button)
		{
			EditText emailEditText = (EditText) findViewById(R.id.newsletter_email);
			if (emailEditText != null)
			{
				String emailAddress = emailEditText.getText().toString();
				// The raw text is passed unchecked; the address is validated inside execute.
				ULNewsletterSignupTask newsletterTask = new ULNewsletterSignupTask(emailAddress);
				
				ULTaskQueue taskQueue = ULTaskQueue.getInstance();
				taskQueue.addTask(newsletterTask);
			}
		}
	}
	
	/**
	 * A newsletter-signup task that uses an http GET request to MailerMailer
	 * to subscribe to the newsletter.
	 */
	private class ULNewsletterSignupTask implements ULTaskQueue.ULTask
	{
		private String emailAddress;
		/**
		 * Shared between execute and onPostExecute; 0 means no request was made or it failed.
		 */
		private int responseCode;
		
		/**
		 * Constructor
		 * @param	emailAddress	The email address of the person
		 * 				signing up for the newsletter.
		 */
		public ULNewsletterSignupTask(String emailAddress)
		{
			this.emailAddress = emailAddress;
		}
		
		@Override
		public void execute() throws Exception
		{
			// Reset first so a rerun never reports an earlier status.
			responseCode = 0;
			// An invalid address such as "abc" skips the request, leaves 0 and gives the failure
			// toast.
			if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches())
			{
				String urlString = "http://www.mailermailer.com/x?owner_id_enc=" +
						"YOUR_OWNER_ID" +
						"&function=Subscribe&user_email=" + URLEncoder.encode(emailAddress, "UTF-8") +
						"&user_attr64=5";
				try
				{
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(new HttpGet(urlString));
					StatusLine statusLine = response.getStatusLine();
					responseCode = statusLine.getStatusCode();
					httpclient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					// Any exception, including a network error, is reported as code 0.
					responseCode = 0;
				}
			}
		}

		@Override
		public void cancel()
		{
		}

		@Override
		public void onPreExecute()
		{
		}

		@Override
		public void onPostExecute()
		{
			Resources resources = getResources();
			Toast toast;
			// Only exactly 200 counts as success; a 302 or 500 shows the failure message.
			if (responseCode == 200)
			{
				toast = Toast.makeText(ULNewsletterActivity.this, resources.getString(R.string.newsletter_success_message), Toast.LENGTH_SHORT);
			}
			else
			{
				toast = Toast.makeText(ULNewsletterActivity.this, resources.getString(R.string.newsletter_failure_message), Toast.LENGTH_SHORT);
			}
			toast.show();
		}

		@Override
		public void onFailure(Throwable th)
		{
		}
		
	}
}
