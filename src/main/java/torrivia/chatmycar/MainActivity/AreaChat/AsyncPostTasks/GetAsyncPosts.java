/*
 * Fetches posts near the last known position on a background thread, stores them through
 * AreaChatFragment's static setter, and then calls the listener on the main thread. The listener
 * is called after every run, even when no request was made or the request failed, so the caller
 * must read the posts from AreaChatFragment rather than from the task result, which is always
 * null. The time range comes from shared preferences, and the API client is built once and shared
 * by all instances of this class.
 */
package torrivia.chatmycar.MainActivity.AreaChat.AsyncPostTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.example.root.myapplication.backend.carTalkApi.CarTalkApi;
import com.example.root.myapplication.backend.carTalkApi.model.Post;
import com.example.root.myapplication.backend.carTalkApi.model.PostCollection;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import torrivia.chatmycar.GeneralActivity.SettingsActivity;
import torrivia.chatmycar.Listener.OnTaskCompleted;
import torrivia.chatmycar.MainActivity.AreaChat.AreaChatFragment;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;

import java.io.IOException;
import java.util.List;

public class GetAsyncPosts extends AsyncTask<Object, Object, Object> {

    private OnTaskCompleted listener;
    /**
     * Static client, shared across instances and built lazily on the first doInBackground.
     */
    private static CarTalkApi myApiService = null;
    private String appEngineUrl = System.getProperty("cartalk.rootUrl", "https://api-backend.example/_ah/api");
    private Context context;


    public GetAsyncPosts(Context context, OnTaskCompleted listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {

        if(myApiService == null) {  // Only do this once

            CarTalkApi.Builder builder = new CarTalkApi.Builder(AndroidHttp.newCompatibleTransport(),
                    new AndroidJsonFactory(), null)
                    .setRootUrl(appEngineUrl);
            myApiService = builder.build();
        }

        try {

            // Without a last position no request is made, the stored posts are left unchanged, and
            // the listener still fires.
            if(FragmentPager.getLastPosition() != null) {

                // The arguments are the time range, the latitude and longitude narrowed to float,
                // and the fixed value 100000.
                PostCollection posts_collection = myApiService.getPosts(
                        getTimeRange(),
                        (float) FragmentPager.getLastPosition().getLatitude(),
                        (float) FragmentPager.getLastPosition().getLongitude(),
                        100000).execute();

                List<Post> posts = posts_collection.getItems();
                // This runs on the worker thread, before onPostExecute notifies the listener.
                AreaChatFragment.setPosts(posts);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads from a private preferences file named after SettingsActivity.postTimeKey, under that
     * same key. It returns 60 when nothing is stored and needs the context given to the
     * constructor.
     */
    public int getTimeRange() {
        SharedPreferences sharedPref = context.getSharedPreferences(SettingsActivity.postTimeKey, Context.MODE_PRIVATE);
        return sharedPref.getInt(SettingsActivity.postTimeKey, 60);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Runs whether or not posts were fetched.
        listener.onTaskCompleted();
    }

}
