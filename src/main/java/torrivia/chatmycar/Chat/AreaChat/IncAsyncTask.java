/*
 * Sends a thread's message count to the CarTalkApi backend off the main thread. execute takes the
 * post id and the count as strings, and the background step builds the client on first use and
 * calls updatePostMsg once.
 */
package torrivia.chatmycar.Chat.AreaChat;

import android.content.Context;
import android.os.AsyncTask;

import com.example.root.myapplication.backend.carTalkApi.CarTalkApi;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

public class IncAsyncTask extends AsyncTask<String, Object, Object> {

	/**
	 * Static and built lazily, so all tasks in the process share one client.
	 */
	private static CarTalkApi myApiService = null;
	private Context context;
	private String appEngineUrl = System.getProperty("cartalk.rootUrl", "https://api-host.example/_ah/api");


	@Override
	protected Object doInBackground(String... params) {
		if (myApiService == null) {  // Only do this once
			CarTalkApi.Builder builder = new CarTalkApi.Builder(AndroidHttp.newCompatibleTransport(),
					new AndroidJsonFactory(), null)
					.setRootUrl(appEngineUrl);


			myApiService = builder.build();

		}
		String id = params[0];
		// A count that is not a number throws NumberFormatException here, outside the try block.
		int count = Integer.parseInt(params[1]);
		try {
			myApiService.updatePostMsg(id, count).execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
	}
}
