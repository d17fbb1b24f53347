/*
 * Sends one Post to the backend on a background thread through the CarTalkApi client, then calls
 * the listener on the main thread only when the call returned a result. The client is built on the
 * first run and kept in a static field, so later tasks of this class reuse it. An IOException is
 * printed and turns into a null result, which means no listener call.
 */
package torrivia.chatmycar.MainActivity.AreaChat.AsyncPostTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.example.root.myapplication.backend.carTalkApi.CarTalkApi;
import com.example.root.myapplication.backend.carTalkApi.model.Post;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import torrivia.chatmycar.Listener.OnTaskCompleted;

import java.io.IOException;

public class CreateAsyncPost extends AsyncTask<Post, Object, Object> {

    private OnTaskCompleted listener;
    /**
     * Static, so it is shared by every instance of this class; it stays null until the first
     * doInBackground builds it.
     */
    private static CarTalkApi myApiService = null;
    Post post;
    /**
     * The backend root is read from the system property "cartalk.rootUrl", and the fixed default
     * is used when that property is not set.
     */
    private String appEngineUrl = System.getProperty("cartalk.rootUrl", "https://api-backend.example/_ah/api");
    private Context context;


    public CreateAsyncPost(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Post... params) {

        if(myApiService == null) {  // Only do this once

            CarTalkApi.Builder builder = new CarTalkApi.Builder(AndroidHttp.newCompatibleTransport(),
                    new AndroidJsonFactory(), null)
                    .setRootUrl(appEngineUrl);
            myApiService = builder.build();
        }

        Object link = null;

        try {

            post = params[0];
            // Only params[0] is sent; its content, location latitude and longitude, user name and
            // user id are passed as separate arguments. On IOException, link stays null.
            link = myApiService.createPostMsg(
                    post.getContent(),
                    post.getLocation().getLatitude(),
                    post.getLocation().getLongitude(),
                    post.getUserName(),
                    post.getUserId()).execute();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return link;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // only a post the backend stored counts as sent
        if (o != null)
            listener.onTaskCompleted();
    }

}
