/*
 * Shows the posts near the device, lets the user write a new one, and reloads on pull to refresh
 * or on request after posting. receivePosts waits for the pager's last known position, retrying
 * briefly, then runs GetAsyncPosts, whose completion calls loadListView. loadListView works out
 * each post's distance from that position, sorts by it, inserts ad slots and installs a fresh
 * AreaChatAdapter. The post list is a static field that the adapter also reads through getPosts.
 * Sending goes through validate, which builds a Post only when the text is valid and both a
 * position and a signed-in user exist.
 */
package torrivia.chatmycar.MainActivity.AreaChat;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.root.myapplication.backend.carTalkApi.model.GeoPt;
import com.example.root.myapplication.backend.carTalkApi.model.Post;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Listener.OnTaskCompleted;
import torrivia.chatmycar.MainActivity.AreaChat.AsyncPostTasks.CreateAsyncPost;
import torrivia.chatmycar.MainActivity.AreaChat.AsyncPostTasks.GetAsyncPosts;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AreaChatFragment extends Fragment {
    AreaChatAdapter areaChatAdapter;
    /**
     * An ad slot is inserted after every five posts, so every sixth row is an ad.
     */
    public static final int adDistance = 6;
    private Car car;
    View view;
    String TAG = "AreaChatFragment";
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout areaMainLayout;
    /**
     * Because the list is static, it outlives this fragment and is read directly by
     * AreaChatAdapter.getView.
     */
    static List<Post> posts;
    ListView listView;
    EditText postEditText;
    Button postButton;

    public static AreaChatFragment newInstance(int page) {
        AreaChatFragment chatFragment = new AreaChatFragment();

        return chatFragment;

    }

    /**
     * Counts how often receivePosts has waited for a position, and it goes back to zero only when
     * the retries run out.
     */
    int receiveTrys = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_area_posts, container, false);
        setHasOptionsMenu(true);
        postEditText = (EditText) view.findViewById(R.id.postEditText);

        postButton = (Button) view.findViewById(R.id.postButton);
        listView = (ListView) view.findViewById(R.id.areaListView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.AreaSwiperefreshLayout);
        areaMainLayout = (LinearLayout) view.findViewById(R.id.AreaChatMainLayout);

        // set current car
        if (FragmentPager.getCurrentCar() != null) {
            // The car chosen here supplies the author name that validate puts on new posts.
            car = FragmentPager.getCurrentCar();
        } else {
            car = FragmentPager.getOwnCar();
        }

        // pull to refresh reloads the posts

        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        receivePosts();
                    }
                });

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validate shows its own error and returns null on any failure, so nothing is sent
                // in that case.
                Post newPost = validate();
                if (newPost != null) {

                    new CreateAsyncPost(new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted() {
                            // the typed post stays until the backend has it
                            postEditText.setText("");
                            Snackbar snackbar = Snackbar.make(areaMainLayout, R.string.MESSAGE_POSTET, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.RELOAD, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Snackbar snackbar = Snackbar.make(areaMainLayout, R.string.POSTS_LOADING, Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                            // The spinner is switched off again by the completion
                                            // callback in receivePosts or when its retries run
                                            // out.
                                            swipeRefreshLayout.setRefreshing(true);
                                            receivePosts();
                                        }
                                    });
                            snackbar.show();

                        }
                    }).execute(newPost);
                    // This message shows as soon as the task starts, before the backend answers.
                    Snackbar snackbar = Snackbar.make(areaMainLayout, R.string.POST_WILL_BE_SEND, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        });
        // The first load starts as soon as the view is built.
        receivePosts();
        return view;

    }

    private void receivePosts() {
        if (FragmentPager.getLastPosition() == null) {
            // no position yet: retry a few times shortly after
            if (receiveTrys < 5) {
                receiveTrys++;
                // A Handler created without arguments is bound to the current thread's looper,
                // here the UI thread, so the retry runs there too.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        receivePosts();
                    }
                }, 100);
            } else {
                // out of tries: stop the spinner and let the next refresh try again
                receiveTrys = 0;
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        GetAsyncPosts getAsyncPosts = new GetAsyncPosts(getActivity(), new OnTaskCompleted() {
            @Override
            public void onTaskCompleted() {
                loadListView();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The empty string is the task's only argument, and loadListView then reads the static
        // posts list.
        getAsyncPosts.execute("");

    }


    private void loadListView() {
        if (posts != null) {
            // One Location object is reused for every post, and only its coordinates change.
            Location postLocation = new Location("GPS_PROVIDER");

            for (Post p : posts) {
                if (p.getLocation() != null) {
                    postLocation.setLatitude(p.getLocation().getLatitude());
                    postLocation.setLongitude(p.getLocation().getLongitude());
                    if (FragmentPager.getLastPosition() != null) {
                        // distanceTo gives metres. Posts without a location keep whatever distance
                        // they already had, which may be null.
                        p.setDistance(FragmentPager.getLastPosition().distanceTo(postLocation));
                    } else {
                        Log.d(TAG, "could not fetch latest Position");
                    }
                }
            }

            // Sort Posts by distance
            Collections.sort(posts, new Comparator<Post>() {
                @Override
                public int compare(Post arg0, Post arg1) {
                    int cmp = 0;
                    // If either distance is null the pair compares as equal, so distance does not
                    // decide where such posts go.
                    if (arg0.getDistance() != null && arg1.getDistance() != null) {
                        cmp = Float.compare(arg0.getDistance(), arg1.getDistance());
                        if (cmp == 0) {
                            cmp = Float.compare(arg0.getDistance(), arg1.getDistance());
                        }
                    }
                    return cmp;
                }
            });

            // add ads to list (ads have the user id "ad")
            final Post ad = new Post();
            ad.setUserId("ad");
            // i starts at 5 and steps by 6 while the list grows. With 12 posts, an ad goes in at 5
            // (size 13), another at 11 (size 14), and 17 > 14 stops the loop, leaving ads after
            // the 5th and 10th posts.
            for (int i = adDistance - 1; i <= posts.size(); i = i + adDistance) {
                posts.add(i, ad);
            }
            // With fewer than five posts the loop adds nothing, so one ad is appended instead;
            // with 3 posts it lands at index 3.
            if (adDistance > posts.size()) {
                posts.add(posts.size(), ad);
            }
            // A new adapter on every load also starts a new, empty row cache.
            areaChatAdapter = new AreaChatAdapter(getActivity(), R.layout.item_post, posts);
            if (listView != null) {
                listView.setAdapter(areaChatAdapter);

            }
        } else {
            // When there is no list at all, the user is offered a reload and the list view is
            // emptied.
            Snackbar snackbar = Snackbar.make(areaMainLayout, R.string.NO_POSTS_FOUND, Snackbar.LENGTH_LONG)
                    .setAction(R.string.RELOAD, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Snackbar snackbar = Snackbar.make(areaMainLayout, R.string.POSTS_LOADING, Snackbar.LENGTH_LONG);
                            snackbar.show();
                            swipeRefreshLayout.setRefreshing(true);
                            receivePosts();
                        }
                    });
            snackbar.show();
            if (listView != null) {
                listView.setAdapter(null);

            }
        }
    }

    /**
     * The text must be 1 to 100 characters long, so a 101-character post gets the too-long error
     * and the method returns null.
     */
    public Post validate() {
        boolean valid = true;
        Post newPost = null;
        String post = postEditText.getText().toString();

        if (post.isEmpty()) {
            postEditText.setError(getString(R.string.ENTER_POST));
            valid = false;
        } else if (post.length() > 100) {
            postEditText.setError(getString(R.string.POST_TOO_LONG));
            valid = false;
        } else {
            postEditText.setError(null);
        }
        if (!valid) {
            // Only re-enables the post button.
            onLoginFailed();
        } else {
            GeoPt geoPt = new GeoPt();
            if (FragmentPager.getLastPosition() == null) {
                Snackbar snackbar = Snackbar.make(areaMainLayout, R.string.POST_GPS_FAIL, Snackbar.LENGTH_LONG);
                snackbar.show();
            } else if (FragmentPager.getAuth().getCurrentUser() == null) {
                Snackbar snackbar = Snackbar.make(areaMainLayout, R.string.no_auth, Snackbar.LENGTH_LONG);
                snackbar.show();
            } else {
                // The coordinates are narrowed from double to float for GeoPt.
                geoPt.setLatitude((float) FragmentPager.getLastPosition().getLatitude());
                geoPt.setLongitude((float) FragmentPager.getLastPosition().getLongitude());
                newPost = new Post();
                newPost.setContent(post);
                newPost.setLocation(geoPt);
                newPost.setUserName(car.convertToString());
                // The uid set here is what AreaChatAdapter compares against to shade the user's
                // own posts.
                newPost.setUserId(FragmentPager.getAuth().getCurrentUser().getUid());
            }
        }
        return newPost;

    }

    private void onLoginFailed() {
        if (postButton != null) {
            postButton.setEnabled(true);
        }
    }

    public static List<Post> getPosts() {
        return posts;
    }

    /**
     * Replacing the list takes effect in AreaChatAdapter.getView straight away, since it reads
     * rows through getPosts.
     */
    public static void setPosts(List<Post> posts) {
        AreaChatFragment.posts = posts;
    }

}
