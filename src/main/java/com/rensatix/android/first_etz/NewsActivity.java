/*
 * Lists recent timeline posts of the account named by the user extra, leaving out posts that start
 * with @. The theme and action bar are tinted from an optional primaryColor extra. onCreate sets
 * up the layout and then starts a background thread that fetches the timeline with twitter4j. Back
 * on the UI thread, that thread installs an adapter that shows each post's text and creation time.
 */
package com.rensatix.android.first_etz;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class NewsActivity extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The extras are read before super.onCreate so that a theme can be applied first. Each
        // early exit still calls super.onCreate before finish, because an Activity must always
        // call through to it.
        Bundle extras = getIntent().getExtras();
        
        if (extras == null)
        {
            super.onCreate(savedInstanceState);
            finish();
        }
        else
        {
            final String user = extras.getString("user");
            
            if (user == null)
            {
                super.onCreate(savedInstanceState);
                finish();
            }
            else
            {
                int primaryColor = 0;
                boolean useColor = false;
                
                if (extras.containsKey("primaryColor"))
                {
                    useColor = true;
                    
                    primaryColor = extras.getInt("primaryColor");
                    
                    if (AppUtils.isLightColor(primaryColor))
                        setTheme(R.style.ScheduleLight);
                    else
                        setTheme(R.style.ScheduleDark);
                }
                
                super.onCreate(savedInstanceState);
                
                setContentView(R.layout.activity_news);
                
                if (useColor)
                {
    
                    // The action bar takes the passed color as its background, and it is skipped
                    // when the activity has no action bar.
                    ActionBar bar = getSupportActionBar();
    
                    if (bar != null)
                        bar.setBackgroundDrawable(new ColorDrawable(primaryColor));
                }
                
                final ListView tweetList = (ListView) findViewById(R.id.tweetListView);
                
                // The network call runs off the main thread, because Android forbids network
                // access there. Results return through runOnUiThread, since only the UI thread may
                // touch the list.
                Thread twitterThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ConfigurationBuilder builder = new ConfigurationBuilder();
                        builder.setDebugEnabled(true)
                                .setOAuthConsumerKey("YOUR_CONSUMER_KEY")
                                .setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
                                .setOAuthAccessToken("YOUR_ACCESS_TOKEN")
                                .setOAuthAccessTokenSecret("YOUR_ACCESS_TOKEN_SECRET");
                        Twitter twitter = new TwitterFactory(builder.build()).getInstance();
                        
                        try
                        {   
                            // Requests page 1 of the user's timeline, with 20 statuses per page.
                            final List<Status> userTimeline = twitter.getUserTimeline(user, new Paging(1, 20));
                            
                            // After removing index i, the loop steps i back so that the item
                            // shifted into that slot is checked too. For example, [@a, @b, c] ends
                            // as [c].
                            for (int i = 0; i < userTimeline.size(); i++)
                            {
                            	Status status = userTimeline.get(i);
                            	Log.e("debug", "@" + status.getUser().getScreenName() + ":" + status.getText());
                            	if (status.getText().startsWith("@"))
                            	{
                            		Log.e("debug", "removing status: " + status.getText());
                            		userTimeline.remove(i);
                            		i--;
                            	}
                            }
                            
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // userTimeline is final, so both the adapter and its getView
                                    // can capture it. getView reads from the same list the adapter
                                    // was given.
                                    tweetList.setAdapter(new ArrayAdapter<Status>(NewsActivity.this, R.layout.tweet, userTimeline)
                                    {
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent)
                                        {
                                            // A recycled row is reused when one is passed in.
                                            // Otherwise a row is inflated without attaching it,
                                            // because the list attaches rows itself.
                                            if (convertView == null)
                                            {
                                                convertView = getLayoutInflater().inflate(R.layout.tweet, parent, false);
                                            
                                                if (convertView == null)
                                                    return null;
                                            }
                                            
                                            Status status = userTimeline.get(position);
                                            
                                            TextView text = (TextView) convertView.findViewById(R.id.tweet_text);
                                            TextView dateText = (TextView) convertView.findViewById(R.id.tweet_date);
                                            
                                            text.setText(status.getText());
                                            
                                            Date date = status.getCreatedAt();
                                            
                                            // Shows the creation time in the device's long date
                                            // format, then a comma, then its time format, so both
                                            // follow the user's locale and clock settings.
                                            dateText.setText(DateFormat.getLongDateFormat(getApplicationContext())
                                            .format(date) + ", " + DateFormat.getTimeFormat(getApplicationContext()).format(date));
                                            
                                            return convertView;
                                        }
                                    });
                                }
                            });
                        }
                        catch (TwitterException e)
                        {
                            // Failures are only logged, and the list then gets no adapter.
                            Log.e("debug", "TwitterException", e);
                        }
                    }
                });
                
                twitterThread.start();
            }
        }
    }
}
