package com.garrobex.mobile.playMusic.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.HttpClientFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * The station half of NowPlayingInfo: the SHOUTcast station's directory data, its stream servers
 * and what it is playing now.
 *
 * The servers come from the directory's tune-in playlist for the station id (a .pls file, one
 * "FileN=url" line per server). What the station plays comes from the stream itself: asked with
 * "Icy-MetaData: 1", the server sends "icy-metaint" (and "icy-url", the station homepage), and
 * after that many audio bytes a metadata block whose first byte is its length in units of 16,
 * holding "StreamTitle='...';".
 */
class StationInfo
{
    private static final String TAG = "StationInfo";

    private static final String TUNEIN_URL = "http://yp.shoutcast.com/sbin/tunein-station.pls?id=";

    private static final String STREAM_TITLE = "StreamTitle='";

    private int     mStationId;
    private String  mStationName;
    private String  mStationNowPlaying;
    private String  mStationHomepage;
    private String  mStationGenre;
    private int     mStationListenerCount;
    private String  mStationMediaType;
    private int     mStationBitrate;
    private boolean mFavoriteStation;
    private ArrayList<String> mStationServers = Lists.newArrayList();
    private int     mCurrentAttempt;

    /**
     * A station is known once it has a name.
     */
    public boolean isDataAvailable()
    {
        return !TextUtils.isEmpty(mStationName);
    }

    public void setStationData(
            int stationId,
            String stationName,
            String nowPlaying,
            String genre,
            int listenerCount,
            String mediaType,
            int bitrate)
    {
        mStationId = stationId;
        mStationName = stationName;
        mStationNowPlaying = nowPlaying;
        mStationGenre = genre;
        mStationListenerCount = listenerCount;
        mStationMediaType = mediaType;
        mStationBitrate = bitrate;
    }

    public void setFavoriteStation(boolean favoriteStation)
    {
        mFavoriteStation = favoriteStation;
    }

    public boolean isFavoriteStation()
    {
        return mFavoriteStation;
    }

    public int getStationId()
    {
        return mStationId;
    }

    public String getStationName()
    {
        return mStationName;
    }

    public String getStationNowPlaying()
    {
        return mStationNowPlaying;
    }

    /**
     * Known only after updateNowPlaying has read it from the stream.
     */
    public String getStationHomepage()
    {
        return mStationHomepage;
    }

    public String getStationGenre()
    {
        return mStationGenre;
    }

    public int getStationListenerCount()
    {
        return mStationListenerCount;
    }

    public String getStationMediaType()
    {
        return mStationMediaType;
    }

    public int getStationBitrate()
    {
        return mStationBitrate;
    }

    public ArrayList<String> getStationServers()
    {
        return mStationServers;
    }

    /**
     * Takes the servers as comma-separated URLs, the form Utils.getCSVFromStationUrls writes.
     */
    public void setStationServers(String servers)
    {
        mStationServers = Lists.newArrayList();
        if (!TextUtils.isEmpty(servers))
        {
            for (String server : servers.split(","))
            {
                server = server.trim();
                if (server.length() > 0)
                {
                    mStationServers.add(server);
                }
            }
        }
    }

    public int getCurrentAttempt()
    {
        return mCurrentAttempt;
    }

    public void setCurrentAttempt(int currentAttempt)
    {
        mCurrentAttempt = currentAttempt;
    }

    /**
     * Fetches the station's tune-in playlist in the background and makes its servers the server
     * list. The listener is told on the UI thread whether any server was found.
     */
    public void initServerList(final IAsyncTaskCompletedListener listener)
    {
        final String url = TUNEIN_URL + mStationId;

        new AsyncTask<Void, Void, ArrayList<String>>()
        {
            @Override
            protected ArrayList<String> doInBackground(Void... params)
            {
                ArrayList<String> servers = Lists.newArrayList();
                HttpGet request = new HttpGet(url);
                try
                {
                    HttpResponse response = HttpClientFactory.getHttpClient(Globals.sContext).execute(request);
                    String playlist = EntityUtils.toString(response.getEntity());
                    if (response.getStatusLine().getStatusCode() == 200)
                    {
                        for (String line : playlist.split("\r?\n"))
                        {
                            int equals = line.indexOf('=');
                            if (equals > 0 && line.substring(0, equals).trim().toLowerCase().startsWith("file"))
                            {
                                String server = line.substring(equals + 1).trim();
                                if (server.length() > 0)
                                {
                                    servers.add(server);
                                }
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    Logger.e(TAG, "Tune-in request failed for " + url, e);
                }
                return servers;
            }

            @Override
            protected void onPostExecute(ArrayList<String> servers)
            {
                mStationServers = servers;
                listener.onComplete(!servers.isEmpty());
            }
        }.execute();
    }

    /**
     * Reads the title now playing, and the homepage, from the stream at serverUrl in the
     * background. The listener is told on the UI thread whether a title was read; without one the
     * known title stays.
     */
    public void updateNowPlaying(final String serverUrl, final IAsyncTaskCompletedListener listener)
    {
        new AsyncTask<Void, Void, String[]>()
        {
            @Override
            protected String[] doInBackground(Void... params)
            {
                String title = null;
                String homepage = null;
                HttpGet request = new HttpGet(serverUrl);
                request.addHeader("Icy-MetaData", "1");
                try
                {
                    HttpResponse response = HttpClientFactory.getHttpClient(Globals.sContext).execute(request);
                    Header homepageHeader = response.getFirstHeader("icy-url");
                    if (homepageHeader != null)
                    {
                        homepage = homepageHeader.getValue();
                    }

                    Header metaIntHeader = response.getFirstHeader("icy-metaint");
                    if (metaIntHeader != null)
                    {
                        DataInputStream stream = new DataInputStream(response.getEntity().getContent());
                        stream.readFully(new byte[Integer.parseInt(metaIntHeader.getValue().trim())]);
                        byte[] metadata = new byte[stream.readUnsignedByte() * 16];
                        stream.readFully(metadata);

                        String text = new String(metadata, "UTF-8");
                        int start = text.indexOf(STREAM_TITLE);
                        if (start != -1)
                        {
                            start += STREAM_TITLE.length();
                            int end = text.indexOf("';", start);
                            title = end == -1 ? text.substring(start) : text.substring(start, end);
                        }
                    }
                }
                catch (IOException e)
                {
                    Logger.e(TAG, "Now playing request failed for " + serverUrl, e);
                }
                finally
                {
                    // The stream never ends, so the connection is dropped instead of read out.
                    request.abort();
                }
                return new String[] { title, homepage };
            }

            @Override
            protected void onPostExecute(String[] result)
            {
                if (result[0] != null)
                {
                    mStationNowPlaying = result[0];
                }
                if (result[1] != null)
                {
                    mStationHomepage = result[1];
                }
                listener.onComplete(result[0] != null);
            }
        }.execute();
    }
}
