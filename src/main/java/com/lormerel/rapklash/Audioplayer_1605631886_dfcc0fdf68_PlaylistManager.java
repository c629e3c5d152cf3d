/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Progress is kept as a LoadStatus, both in the status
 * field and as its name in private shared preferences, so any component can poll it through
 * readStatus and the is... helpers. A load goes through loadPlaylist, which checks the file's
 * timestamp against a maximum age. The result is held in the static currentPlaylist, which expand
 * and save then work on. Cancel intents are handled in onStartCommand on the main thread, which
 * sets flags that the worker checks after loading or expanding.
 */
package com.lormerel.rapklash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605631886_dfcc0fdf68_PlaylistManager extends IntentService 
    {
    
    /**
     * Set in onCreate and used by every broadcast, so broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing shown sets it back to false.
     */
    private volatile boolean 
        cancelled;
    
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the work from the main thread;
     * savePlaylist reuses it for the save.
     */
    private volatile Playlist.PlaylistLoader 
        playlistLoader;
    
    private volatile Playlist.PlaylistExpander 
        playlistExpander;
    
    /**
     * Static, so it is shared by every instance of the service; it is set after a successful load
     * or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status written by updateStatus; this copy is what error
     * broadcasts carry.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    
    public Audioplayer_1605631886_dfcc0fdf68_PlaylistManager() 
        {   
        super("Audioplayer_1605631886_dfcc0fdf68_PlaylistManager");   
        }
    
    /**
     * The action constants below call this in their static initializers, so every action and
     * broadcast name starts with this prefix.
     */
    public static String getActionPrefix()
        { return "com.lormerel.rapklash.Audioplayer_1605631886_dfcc0fdf68.PlaylistManager.";  } 
    
    static Intent createLoadIntent(Context context, String filename) 
        { 
        final Intent intent = new Intent(
            STR_ACTION_LOAD, null, 
            context, Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.class); 
        intent.putExtra(STR_EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would fall back to one day.
        intent.putExtra(STR_EXTRA_MAX_AGE_MILLISECS, 0L); 
        return intent;
        }
    
    @Override
    public void onCreate()
        {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);  
        }
    
    @Override 
    public void onDestroy()
        {
        // Stop a load or expansion still in progress; a running save is left alone.
        if((status != LoadStatus.SAVING) && 
            (playlistLoader != null) && 
            ((playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || 
             (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) )
            { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if((playlistExpander != null) && 
            ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||  
             (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) )
            { playlistExpander.cancel(); }
            
        super.onDestroy();
        }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
        {
        // This runs on the main thread before the intent is queued, so a cancel reaches work that
        // the worker is already doing for an earlier intent.
        if ((intent != null) &&
            (STR_ACTION_CANCEL.equals(intent.getAction())) )
            {
            cancelled = true;
            if( playlistLoader != null ) 
                { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if( playlistExpander != null ) 
                { playlistExpander.cancel(); }
            
            stopSelf();
            }
            
        // The cancel intent is still handed to the superclass, which queues it; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
        }
    
    @Override
    protected void onHandleIntent(Intent intent) 
        {
        if (intent != null) 
            {
            final String action = intent.getAction();
            if (STR_ACTION_LOAD.equals(action)) 
                {
                // Written before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole attempt.
                updateStatus(LoadStatus.LOADING);
                final String filename = 
                    intent.getStringExtra(STR_EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent always sets it
                // to 0.
                final long maxAgeMilliseconds = 
                    intent.getLongExtra(
                        STR_EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if( (filename != null) && !filename.equals("") )
                    {
                    final Playlist playlist = 
                        loadPlaylist(filename, maxAgeMilliseconds);
                        
                    // Any of the three cancellation sources wins, even if loadPlaylist already
                    // built a playlist and marked it FRESH; that playlist is then not stored in
                    // currentPlaylist.
                    if(!cancelled && 
                       ((playlistLoader == null) || !playlistLoader.isCancelled()) && 
                       ((playlistExpander == null) || !playlistExpander.isCancelled()) )
                        {
                        // A null result means loadPlaylist left a status such as NOT_FOUND, STALE
                        // or ERROR_LOADING, which the not-loaded broadcast passes on.
                        if( playlist != null ) 
                            {
                            Intent msgIntent = 
                                new Intent(); 
                            msgIntent.setAction(STR_ACTION_PLAYLIST_LOADED); 
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            msgIntent.putExtra(
                                STR_EXTRA_FILENAME, filename); 
                            msgIntent.putExtra(
                                STR_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(msgIntent); 
                            }
                        else
                            { 
                            Intent msgIntent = new Intent(); 
                            msgIntent.setAction(STR_ACTION_PLAYLIST_NOT_LOADED); 
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                            msgIntent.putExtra(STR_EXTRA_STATUS, status.name()); 
                            msgIntent.putExtra(
                                STR_EXTRA_FILENAME, filename); 
                            broadcaster.sendBroadcast(msgIntent);
                            }            
                        }
                    else 
                        {
                        updateStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        }
                    }
                else 
                    {
                    updateStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    }
                }
            else if ( STR_ACTION_EXPAND.equals(action) )
                {
                updateStatus(LoadStatus.EXPANDING);
                Playlist playlist =  null;
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // the base being expanded.
                final Playlist basePlaylist = currentPlaylist;
                String expandedPlaylistId = null;
                if( basePlaylist != null )  
                    {
                    // Kept outside the null check so the error broadcasts below can still name the
                    // base playlist.
                    expandedPlaylistId = basePlaylist.id;
                    boolean saveAfter = false;
                    // Each ID names a string-array resource, and the four arrays go together into
                    // addTracks.
                    int filesResId = intent.getIntExtra(STR_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(STR_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = 
                        intent.getIntExtra(STR_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = 
                        intent.getIntExtra(STR_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(STR_EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false; if saving
                    // after expanding is requested, savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if( !"".equals(filename) )
                        { saveAfter =  intent.getBooleanExtra(STR_EXTRA_SAVE_AFTER_EXPANDING, false); }
                    // A cancel that came in before expansion started reports the base id and stops
                    // without building anything.
                    if(cancelled)
                        {
                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                        }
                    else
                        {
                        Resources resources = getResources();
                        if(resources != null)
                            {
                            // Stored in the field before building, so onStartCommand or onDestroy
                            // can cancel it partway through addTracks.
                            playlistExpander = 
                                new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name); 
                            
                            final String[] filenames = 
                                resources.getStringArray(filesResId);
                            final String[] titles = 
                                resources.getStringArray(titlesResId);
                            final String[] descriptions = 
                                resources.getStringArray(descriptionsResId);
                            final String[] trackTypeStrs = 
                                resources.getStringArray(trackTypeResId);
                            
                            // Metadata comes from the base playlist, and the tracks come from the
                            // resource arrays.
                            playlistExpander.title = basePlaylist.title;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.artwork = basePlaylist.artwork;
                            playlist = playlistExpander
                                .addTracks(filenames, titles, descriptions, trackTypeStrs)
                                .build();
                            }
                        }
                        
                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist; null resources leave
                    // playlist null and end in ERROR_EXPANDING.
                    if((playlistExpander != null) && playlistExpander.isCancelled())
                        {
                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        }
                    else if( playlist == null )
                        {
                        updateStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        }
                    else
                        {
                        // The order is: mark EXPANDED, notify AudioService, replace
                        // currentPlaylist, broadcast, then save; a save moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        updateStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent msgIntent = new Intent(); 
                        msgIntent.setAction(STR_ACTION_PLAYLIST_EXPANDED); 
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                        currentPlaylist = playlist;
                        msgIntent.putExtra(STR_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(msgIntent); 
                        if(saveAfter)
                            { savePlaylist(playlist, filename);  }
                        }
                    }
                else
                    {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    }
                }
            else if (STR_ACTION_SAVE.equals(action)) 
                {
                // savePlaylist writes SAVING again, and reports ERROR_SAVING if currentPlaylist is
                // null or the filename is null or empty.
                updateStatus(LoadStatus.SAVING);
                
                savePlaylist(
                    currentPlaylist, 
                    intent.getStringExtra(STR_EXTRA_FILENAME));
                }
            else if (STR_ACTION_CANCEL.equals(action)) 
                { /* cancelling is handled in onStartCommand */ }
            }
        }
    
    /**
     * These helpers read the persisted status rather than the field, so any ContextWrapper can
     * call them without reaching the service; the value stays in preferences across process
     * restarts and shows whatever was written last.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
        { return (readStatus(contextWrapper) == LoadStatus.EXPANDING); }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
        {  
        final LoadStatus status = readStatus(contextWrapper);
        return( (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING) );  
        }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
        {
        final LoadStatus status = readStatus(contextWrapper);
        return((  status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING) );
        }
    
    /**
     * Keeps the field and the preferences in step; broadcastError reads the field, so callers
     * update the status before they broadcast.
     */
    private void updateStatus(LoadStatus status) 
        {
        this.status = status;
        persistStatus(STR_KEY_STATUS, status);
        }
    
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
        {
        Playlist playlist = null;
        
        // Assigned to the field before load runs, so a cancel from the main thread can mark it
        // CANCELLED during the load.
        playlistLoader = new Playlist.PlaylistLoader();
        try 
            {
            long startLoadTime = System.currentTimeMillis();
            
            playlistLoader.load(this, filename);
            // A cancelled or FAILED loader returns null and leaves the status at LOADING.
            if(!playlistLoader.isCancelled() && 
                !(playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED))
                {
                // Example: with a max age of 86400000 and a file stamped 90000000 ms before the
                // load started, the age exceeds the limit and the status becomes STALE; a
                // timestamp later than the start gives a negative age, which is also STALE unless
                // the max age is 0 or less.
                final long playlistAge = 
                    startLoadTime - playlistLoader.timestamp;
                if((maxAgeMilliseconds <= 0)  || 
                    ((playlistAge >= 0) && (playlistAge <= maxAgeMilliseconds)) )
                    {
                    playlist = new Playlist(playlistLoader, this);
                    // FRESH is written and AudioService is notified here, before onHandleIntent
                    // checks for cancellation.
                    updateStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    }
                else
                    {  updateStatus(LoadStatus.STALE); }
                }
            }
        catch(FileNotFoundException e) {  updateStatus(LoadStatus.NOT_FOUND); }
        catch(IOException e) 
            {
            e.printStackTrace();
            updateStatus(LoadStatus.ERROR_LOADING);
            }
        
        return playlist;
        }
    
    private void savePlaylist(Playlist playlist, String filename) 
        {
        boolean saved = false;
        
        if( (playlist != null) && (filename != null) && !filename.equals("") )
            {
            updateStatus(LoadStatus.SAVING);
            
            // The save also runs through playlistLoader, and the status is SAVING while it runs;
            // onDestroy leaves the loader alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try 
                {
                playlistLoader.save(this, filename);
                updateStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
                }
            catch(IOException e) { e.printStackTrace(); }
            }
        
        // A null playlist, a null or empty filename and an IOException all end here as
        // ERROR_SAVING, with the filename included when it is not null.
        if( !saved ) 
            {
            updateStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            }
        }
    
    /**
     * Null arguments are left out of the intent, so receivers see only the filename or id that
     * applies.
     */
    private void broadcastError(String filename, String playlistId)
        {
        Intent intent = new Intent(); 
        intent.setAction(STR_ACTION_ERROR); 
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        intent.putExtra(STR_EXTRA_STATUS, status.name()); 
        if(filename != null)
            { intent.putExtra(STR_EXTRA_FILENAME, filename); }
        if(playlistId != null)
            { intent.putExtra(STR_EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(intent);
        }
    
    private void broadcastPlaylistSaved(String filename)
        {
        Intent intent = new Intent();
        intent.setAction(STR_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STR_EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(intent);
        }
    
    /**
     * commit writes to storage before it returns, so readStatus in another component sees the new
     * value as soon as updateStatus finishes.
     */
    private void persistStatus(String element, LoadStatus status) 
        {
        SharedPreferences sharedPrefs = 
            getSharedPreferences(STR_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) 
            {
            SharedPreferences.Editor e = sharedPrefs.edit();
            if (e != null) 
                {
                e.putString(element, status.name());
                e.commit();
                }
            }
        }
    
    /**
     * Returns UNKNOWN when no status has been stored; valueOf accepts the stored text because
     * persistStatus only writes enum names.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) 
        {
        LoadStatus loadStatus = LoadStatus.UNKNOWN; 
        SharedPreferences sharedPrefs = 
            contextWrapper.getSharedPreferences(STR_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) 
            {
            if (sharedPrefs.contains(STR_KEY_STATUS)) 
                {
                loadStatus = LoadStatus.valueOf(
                    sharedPrefs.getString(
                        STR_KEY_STATUS, LoadStatus.UNKNOWN.name()));
                }
            }
        return loadStatus;
        }
    
    static Playlist getCurrentPlaylist()
        { return currentPlaylist; }
    
    /**
     * Replaces the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
        { currentPlaylist = playlist; }
    
    /**
     * The default max age when a load intent carries none.
     */
    protected static final long MILLISECONDS_PER_DAY = 86400000; 
    
    private static final String STR_SHARED_PREFS_NAME = 
               "com.lormerel.rapklash.Audioplayer_1605631886_dfcc0fdf68.PlaylistManager"; 
    
    private static final String STR_KEY_STATUS = "STATUS";
    
    public static final String STR_ACTION_LOAD  = 
        getActionPrefix() + "action.LOAD";
    private static final String STR_ACTION_SAVE  = 
        getActionPrefix() + "action.SAVE";
    private static final String STR_ACTION_EXPAND  = 
        getActionPrefix() + "action.EXPAND";
    private static final String STR_ACTION_CANCEL  = 
        getActionPrefix() + "action.CANCEL";
    private static final String STR_ACTION_PLAYLIST_LOADED  = 
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    protected static final String STR_ACTION_PLAYLIST_NOT_LOADED  = 
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String STR_ACTION_PLAYLIST_SAVED  = 
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String STR_ACTION_PLAYLIST_EXPANDED  = 
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String STR_ACTION_ERROR  = 
        getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys use a fixed prefix of their own instead of getActionPrefix.
     */
    public static final String STR_EXTRA_FILENAME  = 
        "com.lormerel.rapklash.PlaylistManager.extra.FILENAME";
    public static final String STR_EXTRA_PLAYLIST_ID  = 
        "com.lormerel.rapklash.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STR_EXTRA_STATUS  = 
        "com.lormerel.rapklash.PlaylistManager.extra.STATUS";
    private static final String STR_EXTRA_MAX_AGE_MILLISECS  = 
        "com.lormerel.rapklash.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STR_EXTRA_FILES_RES_ID  = 
        "com.lormerel.rapklash.PlaylistManager.extra.FILES_RES_ID";
    private static final String STR_EXTRA_TITLES_RES_ID  = 
        "com.lormerel.rapklash.PlaylistManager.extra.TITLES_RES_ID";
    private static final String STR_EXTRA_DESCRIPTIONS_RES_ID  = 
        "com.lormerel.rapklash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String STR_EXTRA_TRACK_TYPES_RES_ID  = 
        "com.lormerel.rapklash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STR_EXTRA_SAVE_AFTER_EXPANDING  = 
        "com.lormerel.rapklash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
