/*
 * Registers named feeds (image, audio, and text with or without input) under modules, giving each
 * module and feed a short index kept in static two-way maps, and announces them to every
 * ClientConnection in clientSet. A connection joins through addClient, which replays the session
 * name, groups, participants, modules, feeds and the recording state. It may then subscribe to a
 * feed, which creates a FeedSubscription that the instance pushes tiles, audio, text and titles
 * to. Group and participant events from the session Client are broadcast with sessionTime()
 * stamps. processArguments sets the static configuration before start(), which, when capture is
 * on, finds the time APIs, passes the port settings to AttendeeIO, and starts progress reports and
 * MRF playback; shutdown stops these.
 */
package com.dormelio.compatibility.attendeeService;

import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.VCRFile;
import com.dormelio.mediastream.MRFile;
import com.dormelio.thinClient.AttendeeIOPacketUtils;
import com.dormelio.util.DataChangeEvent;
import com.dormelio.util.DataChangeListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * This class is used to create an object that acts as an agent for indicating
 * what Image and Contents feeds exist, how many, what capabilities they have,
 * and provides a mechanism for pushing image and contents data to them.
 */

public class AttendeeService implements BacklogCallback, ClientGroupListener, ClientListener
    {
    /**
     * Shared I18n instance; the static initializer uses it to load the two recording button icons.
     */
    static I18n i18n = new I18n(new Object()
    {});
    
    /**
     * Switches are matched after processArguments lower-cases the argument, so any letter case is
     * accepted; this one sets allowUpscale to true.
     */
    private static final String ALLOW_UPSCALE_ARG = "-allowupscale";
    
    private static final String DISPLAY_SERVER_ARG = "-displayserver";
    
    private static final boolean ENABLE_ENCODING = true;
    
    private static final String FEEDS_ARG = "-feeds";
    
    /**
     * Takes one following value of the form w,h[,feedName[,lossy|lossless]], split on commas by
     * processArguments.
     */
    private static final String IMAGE_SIZE_ARG = "-imagesize";
    
    private static final String LOSSLESS_ENCODING = "lossless";
    
    private static final String LOSSY_ENCODING = "lossy";
    
    /**
     * Upper bound in milliseconds for -imagemsec; larger values are clamped down to it.
     */
    private static final int MAX_DELAY = 1000;
    
    /**
     * -imagemsec values below this become 0.
     */
    private static final int MIN_DELAY = 0;
    
    private static final String RECORDING_ON = "-recordingon";
    
    private static final String PREVENT_UPSCALE_ARG = "-preventupscale";
    
    private static final String RECORDING_OFF = "-recordingoff";
    
    private static final String MULTIMEDIA_FILE_ARG = "-multimedia";
    
    private static final String NO_SERVER_ECHO_ARG = "-noserverecho";
    
    private static final String NOT_SERVER_ARG = "-notserver";
    
    private static final String PROGRESS_ADDRESS = "-progress";
    
    /**
     * Period in milliseconds between progress lines written by the timer that start() schedules.
     */
    private static final long PROGRESS_PERIOD = 1000L;
    
    private static final String SEND_DELAY_ARG = "-imagemsec";
    
    /**
     * Initial value of sendDelay, in milliseconds, until -imagemsec overrides it.
     */
    public static final long SEND_DELAY_DEFAULT = 66L;
    
    private static final String SERVER_ECHO_ARG = "-serverecho";
    
    private static final String SERVER_PORT = "-serverport";
    
    /**
     * Value becomes attendeePortSearchLimit, which start() hands to AttendeeIO together with
     * attendeePort.
     */
    private static final String SERVER_PORT_AUTO = "-portsearchlimit";
    
    private static final boolean USE_PLAYBACK_TIME = true;
    
    public static final int CONNECT_RETRY_DELAY_SECONDS = 10;
    
    public static final boolean DEBUG_ATTENDEE_SERVICE = false;
    
    private static final boolean DEFAULT_RECORDING_SETTING = true;
    
    /**
     * Fallback width and height used when the -imagesize width or height is not an integer.
     */
    private static final int DEFAULT_WIDTH = 320;
    
    private static final int DEFAULT_HEIGHT = 240;
    
    /**
     * Records the Client that the first instance attached its group and client listeners to, so
     * later instances do not attach them again.
     */
    private static Client vclassClient = null;
    
    /**
     * Found lazily by start(); when present it takes priority over sessionTimeAPI as the time
     * source in sessionTime().
     */
    private static PlaybackTimeAPI playbackTimeAPI = null;
    
    /**
     * Becomes true once indexListener has been added to playbackTimeAPI; until then sessionTime()
     * retries the add on every call.
     */
    private static boolean playbackChangeListenerSet = false;
    
    private static SessionTimeAPI sessionTimeAPI = null;
    
    /**
     * Toggled by -allowupscale and -preventupscale and reported by allowUpscale().
     */
    private static boolean allowUpscale = true;
    
    /**
     * Set by the static initializer to whether the released recording icon loaded;
     * processArguments ignores every switch while it is false.
     */
    public static boolean AttendeeServiceEnabled;
    
    private static int attendeePort = 0;
    
    private static int attendeePortSearchLimit = 1;
    
    /**
     * Latched to the first value sessionTime() produces; with no time API, later clock readings
     * are measured relative to it.
     */
    private static long baseTime = 0L;
    
    /**
     * Target of fireCallbacks for each new non-reconnect subscription: the instance itself for
     * image feeds, the caller's callback for text feeds, and null for audio feeds.
     */
    private BacklogCallback callback = null;
    
    /**
     * Gates start() and every send method; set by -multimedia, -displayserver, -serverport and
     * -portsearchlimit, and cleared by -notserver.
     */
    private static boolean captureData = false;
    
    /**
     * Set when -displayserver or -notserver chose the capture mode explicitly.
     */
    private static boolean captureDataSet = false;
    
    /**
     * Session Client given to setClient and returned by clients(); setupClient and the emit
     * methods dereference it, so it must be set first.
     */
    private static Client client = null;
    
    /**
     * Every connection passed to addClient; also the lock that keeps broadcasts to the connections
     * from interleaving.
     */
    private static HashSet clientSet = new HashSet();
    
    /**
     * Optional bytes from setConditionData, sent to each new subscription through conditionFeed.
     */
    private byte[] conditionData = null;
    
    /**
     * Container whose LogicalImageRoot backs an image feed; null for audio and text feeds.
     */
    private Container container = null;

    /**
     * Position in the VCRFile index list of the next entry indexListener will send; one counter is
     * shared by all feeds.
     */
    private static int indexEntryIndex = 0;

    /**
     * Attached to playbackTimeAPI from sessionTime(); each data change sends exactly one index
     * entry, the one at indexEntryIndex, and advances the pointer by one.
     */
    private static DataChangeListener indexListener = new DataChangeListener()
        {
        public void dataChanged(DataChangeEvent ev)
            {
            /* Has something new been added to the index list? */
            Object entryObject;
            // Provider data of any other type is ignored and leaves the pointer unchanged; for
            // example, with the pointer at 3 and a list of 4 entries, entries[3] is sent and the
            // pointer becomes 4.
            if ((entryObject = ev.getProvider().getData()) instanceof VCRFile.IndexEntry[])
                {
                /* Yes. Extract the latest one. */
                VCRFile.IndexEntry[] entries = (VCRFile.IndexEntry[]) entryObject;

                /* Send it off to whoever cares. */
                sendIndexMark(entries[indexEntryIndex].getModule(), entries[indexEntryIndex].getKind(), entries[indexEntryIndex].getDetail(),
                        entries[indexEntryIndex].getTime());

                /*
                 * Increment our "current index entry" pointer to the current end of the list.
                 */
                indexEntryIndex++;
                }
            }
        };
    
    /**
     * Encoding byte from a default -imagesize argument, 0 for lossy and 1 for lossless, as
     * processArguments maps them.
     */
    private static byte defaultEncoding = 0;
    
    /**
     * Set by -serverecho and -noserverecho; when false, iconifyIfNotEchoing minimizes the frame it
     * is given.
     */
    private static boolean echoData = true;
    
    private static boolean echoDataSet = false;
    
    /**
     * Index handed out by setupClient from staticFeedIndex; used to tell connections which feed a
     * visibility or condition change is for.
     */
    private Short feedIndex;
    
    /**
     * Feed name to Short index; its lock also guards module announcements, getImageRoot and the
     * backlog snapshot.
     */
    private static HashMap feedIndexByNameMap = new HashMap();
    
    private String feedName;
    
    private static HashMap feedNameByIndexMap = new HashMap();
    
    /**
     * Value of -feeds, passed unchanged to the MRFClientThread that start() creates.
     */
    private static String feeds = "";
    
    /**
     * This feed's subscriptions keyed by connection; put replaces any earlier entry, so each
     * connection holds at most one subscription per feed.
     */
    private HashMap feedSubscribersMap = new HashMap();
    
    /**
     * 0 image, 1 audio, 2 text with input, 3 text without input; each send method throws
     * RuntimeException when called on the wrong type.
     */
    private byte feedType;
    
    private ImageIcon icon = null;
    
    /**
     * Default image size, set by a default -imagesize argument or, when none was given, by each
     * setSizeChanged call.
     */
    private static Dimension imageSize = null;
    
    private static boolean imageSizeSet = false;
    
    private byte layer;
    
    /**
     * Fetched lazily by getImageRoot; once set, each new subscription takes its output size and
     * encoding from it.
     */
    private LogicalImageRoot logicalRoot = null;
    
    private Short moduleIndex;
    
    /**
     * Module name to Short index; setupClient reuses an existing entry, so all feeds of one module
     * share its index.
     */
    private static HashMap moduleIndexByNameMap = new HashMap();
    
    private String moduleName;
    
    /**
     * Reverse of moduleIndexByNameMap; emitAllModules walks it to announce every module to a new
     * connection.
     */
    private static HashMap moduleNameByIndexMap = new HashMap();
    
    /**
     * Playback thread created by start() when a multimedia file was given; shutdown stops it.
     */
    private static MRFClientThread mrfClientThread = null;
    
    /**
     * File opened from the -multimedia argument; while it is set, -notserver cannot turn capture
     * off.
     */
    private static MRFile mrFile = null;
    
    private Dimension outputSize = null;
    
    /**
     * Per-feed ImageFeedSpec keyed by lower-cased feed name, filled from -imagesize arguments that
     * name a feed and read by registerImageModule.
     */
    private static HashMap outputSizeMap = new HashMap();
    
    private byte panelMode;
    
    /**
     * Leading field of every progress line.
     */
    private static String phaseString = "Creating MRF";
    
    /**
     * Stream opened by -progress host:port; start() writes progress lines to it, and shutdown
     * closes it and sets it to null.
     */
    private static PrintStream progressStream = null;
    
    private static LightweightTimer progressTimer = null;
    
    /**
     * Toggle created by the first setupClient call and shared by all feeds; its action calls
     * setRecordingOn with the selection state.
     */
    private static JToggleButton recordingButton = null;
    
    private static boolean recordingOn = DEFAULT_RECORDING_SETTING;
    
    private static ImageIcon RecordingPressedIcon = null;
    
    private static ImageIcon RecordingReleasedIcon = null;
    
    /**
     * Feed name to instance, sorted by name, so emitAllFeeds announces feeds in name order; its
     * lock guards feed lookup and subscription.
     */
    private static TreeMap registeredFeedMap = new TreeMap();
    
    /**
     * Image send delay in milliseconds, kept within 0 to 1000 by -imagemsec.
     */
    static long sendDelay = SEND_DELAY_DEFAULT;
    
    private static String sessionName = null;
    
    /**
     * Time value stored by setTime and sent with the session-name packet in place of a clock
     * reading.
     */
    private static long sessionTime = 0L;
    
    /**
     * Next feed index; it only ever increments, so indices of unregistered feeds are not handed
     * out again.
     */
    private static short staticFeedIndex = 0;
    
    /**
     * Next module index, incremented once for each new module name.
     */
    private static short staticModuleIndex = 0;
    
    private AttendeeTextInput textInput = null;
    
    /**
     * Starts as the feed name; setTitle changes it, and subscribeToFeed sends it to each new
     * subscriber.
     */
    private String title = null;
    
    /**
     * Last value given to setFeedVisible; new subscribers receive it in subscribeToFeed.
     */
    private boolean visible = true;
    
    /**
     * Loads the recording button icons; the service is enabled only when the released icon is
     * found, and any exception disables it.
     */
    static
        {
        try
            {
            try
                {
                RecordingReleasedIcon = i18n.getIcon("AttendeeService.recordingReleasedIcon");
                RecordingPressedIcon = i18n.getIcon("AttendeeService.recordingPressedIcon");
                AttendeeServiceEnabled = RecordingReleasedIcon != null;
                }
            catch (Exception ex)
                {
                AttendeeServiceEnabled = false;
                }
            
            // Lossy (0) stays the default encoding until a default -imagesize argument sets
            // another.
            defaultEncoding = 0;
            }
        catch (Exception ex)
            {
            AttendeeServiceEnabled = false;
            defaultEncoding = 0;
            }
        }
    
    /**
     * Register a feed to process image tiles.
     * 
     * @param feedName A globally unique feed name on the server.
     * @return AttendeeService instance capable of taking image tiles and updating feedname
     *            clients.
     */
    public static AttendeeService registerImageModule(String moduleName, String feedName, Container container, ImageIcon icon,
            byte panelMode, byte layer)
        {
        // Construction registers the feed and announces it to connected clients; an IOException is
        // printed and yields null, while a duplicate feed name throws RuntimeException out of this
        // method.
        try
            {
            AttendeeService imageFeed = new AttendeeService(moduleName, feedName, container, icon, panelMode, layer);
            
            // Ties the container to this feed in ComponentRepaintManager; getImageRoot later
            // fetches the root for the same container.
            ComponentRepaintManager.getInstance().registerContainer(container, imageFeed);
            
            // Specs are stored under lower-cased names, so the lookup lower-cases too; for
            // example, "-imagesize 640,480,Slides,lossy" gives feed Slides a 640x480 output with
            // encoding 0.
            ImageFeedSpec spec = (ImageFeedSpec) outputSizeMap.get(feedName.toLowerCase());
            if (spec != null)
                {
                Dimension explicitSize = spec.getSize();
                
                imageFeed.getImageRoot().setOutputSize(explicitSize);
                
                imageFeed.getImageRoot().setEncoding(spec.getEncoding());
                }
            
            return imageFeed;
            }
        catch (IOException ioe)
            {
            ioe.printStackTrace();
            return null;
            }
        }
    
    /**
     * Produces feed type 2 when textInput is given and type 3 otherwise; the supplied callback is
     * told of each new non-reconnect subscription.
     */
    public static AttendeeService registerTextModule(String moduleName, String feedName, BacklogCallback callback,
            AttendeeTextInput textInput, ImageIcon icon, byte panelMode, byte layer)
        {
        try
            {
            return new AttendeeService(moduleName, feedName, callback, textInput, icon, panelMode, layer);
            }
        catch (IOException ioe)
            {
            ioe.printStackTrace();
            return null;
            }
        }
    
    /**
     * Produces feed type 1, with no container, callback or text input.
     */
    public static AttendeeService registerAudioModule(String moduleName, String feedName, ImageIcon icon, byte panelMode, byte layer)
        {
        try
            {
            return new AttendeeService(moduleName, feedName, icon, panelMode, layer);
            }
        catch (IOException ioe)
            {
            ioe.printStackTrace();
            return null;
            }
        }
    
    /**
     * Must run before the first register call or addClient, since setupClient and the emit methods
     * read the client through clients().
     */
    public static void setClient(Client sessionClient)
        {
        client = sessionClient;
        }
    
    public static AbstractButton getAttendeeServiceRecordingButton()
        {
        return recordingButton;
        }
    
    public static Client clients()
        {
        return client;
        }
    
    /**
     * Every other constructor delegates here; all fields are assigned before setupClient, which
     * reads them to register and announce the feed.
     */
    private AttendeeService(String moduleName, String feedName, byte type, ImageIcon icon, byte panelMode, byte layer, Container container)
            throws IOException
        {
        this.moduleName = moduleName;
        this.feedName = feedName;
        this.title = feedName;
        this.feedType = type;
        this.icon = icon;
        this.panelMode = panelMode;
        this.layer = layer;
        this.container = container;
        setupClient();
        }
    
    private AttendeeService(String moduleName, String feedName, Container container, ImageIcon icon, byte panelMode, byte layer)
            throws IOException
        {
        this(moduleName, feedName, (byte) 0, icon, panelMode, layer, container);
        // Image feeds act as their own backlog callback, so each new subscriber makes every
        // subscriber replay its current tiles.
        callback = this;
        }
    
    private AttendeeService(String moduleName, String feedName, ImageIcon icon, byte panelMode, byte layer) throws IOException
        {
        this(moduleName, feedName, (byte) 1, icon, panelMode, layer, null);
        }
    
    private AttendeeService(String moduleName, String feedName, BacklogCallback callback, AttendeeTextInput textInput, ImageIcon icon,
            byte panelMode, byte layer) throws IOException
        {
        // Type 2 when there is a text input to receive subscriber text, otherwise type 3.
        this(moduleName, feedName, textInput == null ? (byte) 3 : (byte) 2,
                icon, panelMode, layer, null);
        this.callback = callback;
        this.textInput = textInput;
        }
    
    /**
     * @return true if the full size flag has been set, meaning that for this session all MRF
     *         playback displays should be the full size of their originating frame.
     */
    public boolean allowUpscale()
        {
        return allowUpscale;
        }
    
    /**
     * Get the feed name as a String
     * 
     * @return This feeds name as registered with the feed server.
     */
    public String getFeedName()
        {
        return feedName;
        }
    
    /**
     * Get the index of this feed as a Short
     * 
     * @return This feed's index.
     */
    public Short getFeedIndex()
        {
        return feedIndex;
        }
    
    /**
     * Get this feed's type as one of the following:
     * 
     * <pre>
     *    ImageFeed = 0
     *    AudioFeed = 1
     *    ContentFeedInput = 2
     *    ContentFeedNoInput = 3
     * </pre>
     * 
     * @return Feed type as a byte.
     */
    public byte getFeedType()
        {
        return feedType;
        }
    
    /**
     * Return this feeds icon as a ImageIcon.
     */
    public ImageIcon getFeedIcon()
        {
        return icon;
        }
    
    public String getModuleName()
        {
        return moduleName;
        }
    
    public Short getModuleIndex()
        {
        return moduleIndex;
        }
    
    /**
     * Get the Dimension of the requested image size.
     * 
     * @return Dimension object containing the requested image size, or null.
     */
    public Dimension getOutputSize()
        {
        return outputSize;
        }
    
    /**
     * Get the Panel mode for this feed.
     * 
     * @return Panel mode as a byte.
     */
    public byte getPanelMode()
        {
        return panelMode;
        }
    
    /**
     * Get the Layer of this feed
     * 
     * @return Layer as a byte
     */
    public byte getFeedLayer()
        {
        return layer;
        }
    
    public static short getFeedIndex(String feedName)
        {
        // Unknown names are logged and give -1, which lies below the indices setupClient hands
        // out, starting from 0.
        synchronized (feedIndexByNameMap)
            {
            Short feedIndex = (Short) feedIndexByNameMap.get(feedName);
            if (feedIndex != null)
                return feedIndex.shortValue();
            else
                {
                System.err.println("AttendeeService.getFeedIndex: " + "cannot find index for: " + feedName);
                return -1;
                }
            }
        }
    
    public static AttendeeService getFeed(short feedIndex)
        {
        // Resolves the index to a name first, then the name to the registered instance.
        return getFeed(getFeedName(feedIndex));
        }
    
    public static AttendeeService getFeed(String feedName)
        {
        synchronized (registeredFeedMap)
            {
            return (AttendeeService) registeredFeedMap.get(feedName);
            }
        }
    
    public static String getFeedName(short feedIndex)
        {
        synchronized (registeredFeedMap)
            {
            // Index keys are boxed as Short, the same way setupClient stores them.
            return (String) feedNameByIndexMap.get(new Short(feedIndex));
            }
        }
    
    public static boolean isCapturingData()
        {
        return captureData;
        }
    
    public static boolean isEchoingData()
        {
        return echoData;
        }
    
    private void addFeed() throws IOException
        {
        // Sends this feed's description to each connection in clientSet.
        synchronized (clientSet)
            {
            Iterator iter = clientSet.iterator();
            while (iter.hasNext())
                addFeed((ClientConnection) iter.next());
            }
        }
    
    private void addModule() throws IOException
        {
        // Sends this feed's module to each connection in clientSet.
        synchronized (clientSet)
            {
            Iterator iter = clientSet.iterator();
            while (iter.hasNext())
                addModule((ClientConnection) iter.next());
            }
        }
    
    private void addFeed(ClientConnection connection) throws IOException
        {
        synchronized (clientSet)
            {
            // The description carries name, type, icon, module index, panel mode and layer, the
            // same fields that emitAllFeeds and setupClient send.
            connection.addFeed(getFeedName(), getFeedType(), getFeedIcon(), getModuleIndex(), getPanelMode(), getFeedLayer());
            }
        }
    
    private void addModule(ClientConnection connection) throws IOException
        {
        synchronized (feedIndexByNameMap)
            {
            // Announces the module name with its shared index.
            connection.addModule(getModuleName(), getModuleIndex());
            }
        }
    
    /**
     * Tells every connection that this feed is gone; unregisterModule calls it before it clears
     * the index maps.
     */
    private void removedFeed() throws IOException
        {
        synchronized (clientSet)
            {
            Iterator iter = clientSet.iterator();
            while (iter.hasNext())
                ((ClientConnection) iter.next()).removeFeed(getFeedName(), getFeedType(), getPanelMode(), getFeedLayer());
            }
        }
    
    public static void addClient(ClientConnection connection)
        {
        // A new connection receives the whole current state in this order: session name, groups,
        // participants, modules, feeds, then recording. Modules go out before the feeds that carry
        // their indices, and holding clientSet keeps broadcasts from interleaving with the replay.
        synchronized (clientSet)
            {
            clientSet.add(connection);
            try
                {
                emitSessionName(connection);
                emitAllGroups(connection);
                emitAllParticipants(connection);
                emitAllModules(connection);
                emitAllFeeds(connection);
                // Only the on state is sent; control byte 0 means on and 1 means off, matching
                // setRecordingOn.
                if (recordingOn)
                    emitRecordingControl(connection, (byte) 0);
                }
            catch (IOException ioe)
                {
                // A failed replay is printed, and the connection stays in clientSet.
                ioe.printStackTrace();
                }
            }
        }
    
    /**
     * Affects only subscriptions made afterwards; subscribeToFeed sends it to each new one.
     */
    public void setConditionData(byte[] conditionData)
        {
        this.conditionData = conditionData;
        }
    
    /**
     * Does nothing unless capture is on; call it after processArguments so the port, progress and
     * multimedia settings are already in place.
     */
    public static void start()
        {
        if (isCapturingData())
            {
            /* If we haven't located the session timer API, yet, do so. */
            if (sessionTimeAPI == null)
                {
                /* Try to locate the session timer API. */
                sessionTimeAPI = (SessionTimeAPI) Imps.findBest(sessionTimeAPIClass == null ? (sessionTimeAPIClass = class$("com.dormelio.groupware.imps.SessionTimeAPI"))
                        : sessionTimeAPIClass);
                }

            /* If we haven't located the playback timer API, yet, do so. */
            if (playbackTimeAPI == null)
                {
                /* Try to locate the playback timer API. */
                playbackTimeAPI = (PlaybackTimeAPI) Imps.findBest(playbackTimeAPIClass == null ? (playbackTimeAPIClass = class$("com.dormelio.groupware.imps.PlaybackTimeAPI"))
                        : playbackTimeAPIClass);
                }

            // Passes the -serverport value and the -portsearchlimit count to AttendeeIO.
            AttendeeIO.setAttendeePort(attendeePort, attendeePortSearchLimit);
            
            if (progressStream != null)
                {
                // Each tick prints one line: the phase, then either "Playback":playing:duration or
                // the quoted session name, session time and 0, for example Creating
                // MRF:"Playback":5000:60000.
                progressTimer = new LightweightTimer((byte) 1, new Runnable()
                    {
                    public void run()
                        {
                        StringBuffer buf = new StringBuffer();
                        buf.append(phaseString);
                        
                        if (playbackTimeAPI != null)
                            {
                            buf.append(":\"Playback\":");
                            buf.append(playbackTimeAPI.getPlayingTime() + ":");
                            buf.append(playbackTimeAPI.getDuration());
                            }
                        else
                            {
                            // With neither time API there is nothing to report, so the tick prints
                            // nothing.
                            if (sessionTimeAPI == null)
                                return;
                            
                            buf.append(":\"" + sessionName + "\":");
                            buf.append(sessionTimeAPI.getSessionTime() + ":0");
                            }
                        
                        // The field is read once into a local so the null check and the writes use
                        // the same stream, because shutdown sets the field to null.
                        PrintStream stream = progressStream;
                        if (stream == null)
                            return;
                        stream.println(buf.toString());
                        stream.flush();
                        }
                    });
                progressTimer.scheduleEvery(PROGRESS_PERIOD);
                }
            
            /*
             * If we've been given a multimedia or MRF file to open, do so and start the queuing
             * process.
             */

            if (mrFile != null)
                {
                /*
                 * We're capturing image data from either an MRF file or running MRF file (via -multimedia option).
                 */
                captureData = true;
                
                // When no default -imagesize was given, the thread receives 0,0 as its size.
                if (imageSizeSet)
                    mrfClientThread = new MRFClientThread(mrFile, feeds, imageSize.width, imageSize.height);
                else
                    mrfClientThread = new MRFClientThread(mrFile, feeds, 0, 0);
                
                /* Start the flow of MRFile data. */
                mrfClientThread.start();
                }
            }
        }
    
    public static void shutdown()
        {
        // Each step checks its own state, so this can run even if start() never did.
        if (playbackTimeAPI != null)
            {
            /* Stop monitoring index changes. */
            playbackTimeAPI.removeDataChangeListener(indexListener);
            }
        
        if (progressStream != null)
            {
            progressStream.close();
            progressStream = null;
            }
        
        try
            {
            // Any failure while stopping AttendeeIO is swallowed so the MRF thread is still shut
            // down.
            AttendeeIO.getInstance().stopRun();
            }
        catch (Exception ex)
            {}
        
        if (mrfClientThread != null)
            mrfClientThread.shutdown();
        }
    
    private void subscribeToFeed(ClientConnection connection, boolean reconnect)
        {
        // The index is looked up by name; while the feed stays registered it equals feedIndex.
        FeedSubscription subscription = new FeedSubscription(feedName, getFeedIndex(feedName), feedType, this, connection);
        
        synchronized (feedSubscribersMap)
            {
            feedSubscribersMap.put(connection, subscription);
            }
        
        // The new subscription is brought up to date in this order: output size and encoding from
        // the image root if one exists, then visibility, condition data and title.
        connection.addFeedSubscription(subscription);
        if (logicalRoot != null)
            {
            subscription.setSizeChanged(logicalRoot.getOutputSize());
            subscription.setEncoding(logicalRoot.getEncoding());
            }
        connection.setFeedVisible(feedIndex, visible);
        if (conditionData != null)
            subscription.conditionFeed(feedIndex, conditionData);
        
        try
            {
            // A failed title send is ignored; the next setTitle tries again.
            subscription.emitTitle(title);
            }
        catch (IOException ioe)
            {} /* try again on next title change */
        // A reconnect skips the callback, so reconnecting does not make image feeds replay tiles
        // to every subscriber.
        if (!reconnect)
            fireCallbacks(subscription);
        }
    
    private void unsubscribeFromFeed(ClientConnection connection)
        {
        // The entry is removed under the map lock, and the connection is detached outside it; a
        // connection that never subscribed is left untouched.
        FeedSubscription subscription = null;
        synchronized (feedSubscribersMap)
            {
            subscription = (FeedSubscription) feedSubscribersMap.get(connection);
            feedSubscribersMap.remove(connection);
            }
        if (subscription != null)
            connection.removeFeedSubscription(subscription);
        }
    
    public void fireCallbacks(FeedSubscription subscription)
        {
        // Audio feeds have no callback, so nothing happens for them.
        if (callback != null)
            callback.backlogCallback(subscription);
        }
    
    private static void emitAllFeeds(ClientConnection connection) throws IOException
        {
        AttendeeService[] services;
        
        synchronized (registeredFeedMap)
            {
            // Feeds come out of the TreeMap in name order and are sent while the map is held, so
            // registration cannot change the set mid-send.
            services = new AttendeeService[registeredFeedMap.size()];
            services = (AttendeeService[]) registeredFeedMap.values().toArray(services);
            for (int i = 0; i < services.length; i++)
                connection.addFeed(services[i].getFeedName(), services[i].getFeedType(), services[i].getFeedIcon(), services[i]
                        .getModuleIndex(), services[i].getPanelMode(), services[i].getFeedLayer());
            }
        }
    
    private static void emitAllGroups(ClientConnection connection) throws IOException
        {
        // Each group is sent with its name, its ID and the current sessionTime() stamp.
        Iterator iter = clients().getClientList().groupIterator();
        
        while (iter.hasNext())
            {
            ClientGroup cg = (ClientGroup) iter.next();
            connection.sendCommand(AttendeeIOPacketUtils.encodeCreateGroup(cg.getName(), cg.getGroupID(), sessionTime()));
            }
        }
    
    private static void emitAllModules(ClientConnection connection) throws IOException
        {
        synchronized (moduleNameByIndexMap)
            {
            Iterator iter = moduleNameByIndexMap.entrySet().iterator();
            
            while (iter.hasNext())
                {
                Map.Entry entry = (Map.Entry) iter.next();
                connection.sendCommand(AttendeeIOPacketUtils.encodeAddModule((String) entry.getValue(), (Short) entry.getKey()));
                }
            }
        }
    
    private static void emitAllParticipants(ClientConnection connection) throws IOException
        {
        Iterator iter = clients().getClientList().iterator();
        while (iter.hasNext())
            {
            ClientInfo ci = (ClientInfo) iter.next();
            
            // Clients with state 2 are sent as add-participant with name, group and display name;
            // clients in any other state are sent as remove-participant.
            if (ci.getState() == 2)
                connection.sendCommand(AttendeeIOPacketUtils.encodeAddParticipant(ci.getName(), ci.getAddress(), ci.getGroupID(), ci
                        .getDisplayName(), sessionTime()));
            else
                connection.sendCommand(AttendeeIOPacketUtils.encodeRemoveParticipant(ci.getAddress(), sessionTime()));
            }
        }
    
    private static void emitSessionName(ClientConnection connection)
        {
        // A null session name is replaced before encoding; the stamp is the sessionTime field set
        // by setTime, not a clock reading.
        String name = sessionName;
        if (sessionName == null)
            name = "";
        
        connection.sendCommand(AttendeeIOPacketUtils.encodeSessionName(name, sessionTime));
        }
    
    private void recordingButtonAction()
        {
        // Called by the button's action listener after the user toggles it.
        setRecordingOn(recordingButton.isSelected());
        }
    
    private static void emitRecordingControl(ClientConnection connection, byte controlType)
        {
        // Stamps the control byte with the current sessionTime().
        connection.sendCommand(AttendeeIOPacketUtils.encodeSessionRecord(controlType, sessionTime()));
        }
    
    public static void subscribeFeed(String feedName, ClientConnection connection, boolean reconnect)
        {
        AttendeeService service;
        // Unknown feed names are ignored; the subscription runs while registeredFeedMap is held,
        // so feed registration and removal wait for it.
        synchronized (registeredFeedMap)
            {
            service = (AttendeeService) registeredFeedMap.get(feedName);
            if (service != null)
                service.subscribeToFeed(connection, reconnect);
            }
        }
    
    public void unregisterModule()
        {
        // Clients are told first, while the feed's index can still be looked up.
        try
            {
            removedFeed();
            }
        catch (IOException ioe)
            {
            ioe.printStackTrace();
            }
        // registeredFeedMap is locked first, then feedIndexByNameMap, so both name entries and the
        // index entry are removed together; the module mapping stays for other feeds of the same
        // module.
        synchronized (registeredFeedMap)
            {
            synchronized (feedIndexByNameMap)
                {
                registeredFeedMap.remove(feedName);
                feedIndexByNameMap.remove(feedName);
                feedNameByIndexMap.remove(feedIndex);
                }
            }
        }
    
    public static void unsubscribeFromFeed(String feedName, ClientConnection connection)
        {
        AttendeeService service;
        // Feed names that are not registered are ignored.
        synchronized (registeredFeedMap)
            {
            service = (AttendeeService) registeredFeedMap.get(feedName);
            if (service != null)
                service.unsubscribeFromFeed(connection);
            }
        }
    
    public void backlogCallback(FeedSubscription subscription)
        {
        FeedSubscription[] subscriptions;
        
        // Snapshots the subscribers under both locks and replays outside them; the argument is not
        // consulted, so every subscriber replays, the new one included.
        synchronized (feedIndexByNameMap)
            {
            synchronized (feedSubscribersMap)
                {
                subscriptions = new FeedSubscription[feedSubscribersMap.size()];
                subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
                }
            }
        
        /* Replay the current image tiles to every subscriber. */
        for (int i = 0; i < subscriptions.length; i++)
            subscriptions[i].replayTiles();
        }
    
    public void acceptSubscriberTextInput(String textInput)
        {
        // Text-only feeds of type 3 have no input object, so their subscriber text is dropped.
        if (this.textInput != null)
            this.textInput.textInput(textInput);
        }
    
    public void sendAudio(short talkerAddress, byte[] codedAudio)
        {
        // Only audio feeds (type 1) accept audio; any other type throws, naming the feed type.
        if (feedType != 1)
            throw new RuntimeException("Cannot send audio contents to a feed: " + AttendeeIOPacketUtils.FEED_NAMES[feedType]);
        
        // The time is read once, so every subscriber gets the same stamp for this packet.
        long eventTime = sessionTime();
        FeedSubscription[] subscriptions;
        
        synchronized (feedSubscribersMap)
            {
            if (!isCapturingData() || feedSubscribersMap.isEmpty())
                return;
            subscriptions = new FeedSubscription[feedSubscribersMap.size()];
            subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
        for (int i = 0; i < subscriptions.length; i++)
            {
            try
                {
                subscriptions[i].sendAudio(talkerAddress, codedAudio, eventTime);
                }
            catch (IOException ioe)
                {
                // A subscriber whose send fails is unsubscribed, and the loop still delivers to
                // the rest.
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
                }
            }
        }
    
    public void sendAudioGrant(short talkerAddress, boolean grant)
        {
        // Same audio-only check and snapshot pattern as sendAudio, but without dropping
        // subscribers on failure.
        if (feedType != 1)
            throw new RuntimeException("Cannot send audio contents to a feed: " + AttendeeIOPacketUtils.FEED_NAMES[feedType]);
        
        long eventTime = sessionTime();
        FeedSubscription[] subscriptions;
        
        synchronized (feedSubscribersMap)
            {
            if (!isCapturingData() || feedSubscribersMap.isEmpty())
                return;
            subscriptions = new FeedSubscription[feedSubscribersMap.size()];
            subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
        for (int i = 0; i < subscriptions.length; i++)
            {
            subscriptions[i].sendAudioControl(talkerAddress, grant, eventTime);
            }
        }
    
    public void sendImageTiles(Tile[] tileArray)
        {
        if (feedType != 0)
            throw new RuntimeException("Cannot send image tiles contents to a feed: " + AttendeeIOPacketUtils.FEED_NAMES[feedType]);
        
        FeedSubscription[] subscriptions;
        
        synchronized (feedSubscribersMap)
            {
            // Returns without sending when capture is off or nobody subscribes; the snapshot lets
            // sends run without holding the map.
            if (!isCapturingData() || feedSubscribersMap.isEmpty())
                return;
            subscriptions = new FeedSubscription[feedSubscribersMap.size()];
            subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
        
        for (int i = 0; i < subscriptions.length; i++)
            {
            // All tiles are queued on a subscription before startOutput, so one output pass covers
            // the whole batch.
            for (int j = 0; j < tileArray.length; j++)
                subscriptions[i].setTile(tileArray[j]);
            subscriptions[i].startOutput();
            }
        }
    
    public static void sendIndexMark(String modName, String kind, String detail, long time)
        {
        // Index marks go to every connection, subscribed or not.
        sendCommandToAll(AttendeeIOPacketUtils.encodeIndexMark(modName, kind, detail, time));
        }
    
    public static long sessionTime(long timeIn)
        {
        // A nonzero caller time passes through, and 0 means now; for example, sessionTime(1234)
        // returns 1234 and sessionTime(0) returns sessionTime().
        if (timeIn != 0)
            return timeIn;
        else
            return sessionTime();
        }
    
    public static long sessionTime()
        {
        long time;
        
        // Prefers playback time, then the session time API, then the system clock; with a playback
        // API it first attaches indexListener and returns -1 while that fails.
        if (playbackTimeAPI != null)
            {
            if (!playbackChangeListenerSet)
                playbackChangeListenerSet = playbackTimeAPI.addDataChangeListener(indexListener);

            if (!playbackChangeListenerSet)
                return -1;
                
            time = playbackTimeAPI.getPlayingTime();
            }
        else if (sessionTimeAPI != null)
            time = sessionTimeAPI.getSessionTime();
        else
            time = System.currentTimeMillis() - baseTime;
        
        // baseTime latches the first result; later clock-based results are offsets from it.
        if (baseTime == 0)
            baseTime = time;
        
        return time;
        }

    public static void setRecordingOn(boolean sense)
        {
        recordingOn = sense;
        // setSelected does not fire action events, so updating the button here does not loop back
        // through recordingButtonAction.
        if (recordingButton != null && recordingButton.isSelected() != sense)
            recordingButton.setSelected(sense);
        synchronized (clientSet)
            {
            Iterator iter = clientSet.iterator();
            while (iter.hasNext())
                {
                ClientConnection connection = (ClientConnection) iter.next();
                // Broadcasts 0 for on and 1 for off to every connection.
                emitRecordingControl(connection, sense ? (byte) 0 : (byte) 1);
                }
            }
        }
    
    public static void setSessionName(String title)
        {
        // Stored for future connections, then re-sent to every current one.
        sessionName = title;
        
        synchronized (clientSet)
            {
            Iterator iter = clientSet.iterator();
            while (iter.hasNext())
                {
                ClientConnection connection = (ClientConnection) iter.next();
                emitSessionName(connection);
                }
            }
        }
    
    public void setText(String text)
        {
        // Uses -1 as the author when none is given.
        setText((short) -1, text);
        }
    
    public void setText(short author, String text)
        {
        // Only the two text feed types (2 and 3) accept text; a subscriber whose send fails is
        // unsubscribed.
        if (feedType != 2 && feedType != 3)
            throw new RuntimeException("Cannot send text contents to a feed: " + AttendeeIOPacketUtils.FEED_NAMES[feedType]);
        
        FeedSubscription[] subscriptions;
        
        synchronized (feedSubscribersMap)
            {
            if (!isCapturingData() || feedSubscribersMap.isEmpty())
                return;
            subscriptions = new FeedSubscription[feedSubscribersMap.size()];
            subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
        
        for (int i = 0; i < subscriptions.length; i++)
            {
            try
                {
                subscriptions[i].setText(author, text, true);
                }
            catch (IOException ioe)
                {
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
                }
            }
        }
    
    public void setTime(long time)
        {
        // Stores the time and re-sends the current session name, so clients receive the packet
        // with the new stamp.
        sessionTime = time;
        setSessionName(sessionName);
        }
    
    public void setTitle(String title)
        {
        // Returns early when the title is the same reference or equal; otherwise it is stored even
        // when nothing is sent, so later subscribers still receive it.
        if (this.title == title || this.title != null && this.title.equals(title))
            return;
        this.title = title;
        
        FeedSubscription[] subscriptions;
        
        synchronized (feedSubscribersMap)
            {
            if (!isCapturingData() || feedSubscribersMap.isEmpty())
                return;
            subscriptions = new FeedSubscription[feedSubscribersMap.size()];
            subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
        
        for (int i = 0; i < subscriptions.length; i++)
            {
            try
                {
                subscriptions[i].setTitle(title);
                }
            catch (IOException ioe)
                {
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
                }
            }
        }
    
    private void setupClient()
        {
        Iterator connectionIterator;
        
        // A new module name gets the next index and is announced to all connections; an existing
        // name reuses its recorded index.
        if (!moduleIndexByNameMap.containsKey(moduleName))
            {
            // A new index is created only when the module name is new. Later feeds of an existing
            // module reuse the recorded index.
            moduleIndex = new Short(staticModuleIndex++);
            moduleIndexByNameMap.put(moduleName, moduleIndex);
            moduleNameByIndexMap.put(moduleIndex, moduleName);
            
            synchronized (clientSet)
                {
                connectionIterator = clientSet.iterator();
                while (connectionIterator.hasNext())
                    ((ClientConnection) connectionIterator.next()).sendCommand(AttendeeIOPacketUtils.encodeAddModule(moduleName, moduleIndex));
                }
            }
        else
            moduleIndex = (Short) moduleIndexByNameMap.get(moduleName);
        
        // A duplicate feed name throws RuntimeException before any feed map changes.
        if (registeredFeedMap.containsKey(feedName))
            throw new RuntimeException("Duplicate feedname: " + feedName);
        
        registeredFeedMap.put(feedName, this);
        // Feed indices count up across all modules; for example, the third feed registered gets
        // index 2, whatever its module.
        feedIndex = new Short(staticFeedIndex++);
        feedIndexByNameMap.put(feedName, feedIndex);
        feedNameByIndexMap.put(feedIndex, feedName);
        
        synchronized (clientSet)
            {
            connectionIterator = clientSet.iterator();
            while (connectionIterator.hasNext())
                {
                try
                    {
                    ((ClientConnection) connectionIterator.next()).addFeed(getFeedName(), getFeedType(), getFeedIcon(), getModuleIndex(),
                            getPanelMode(), getFeedLayer());
                    }
                catch (IOException ex)
                    {
                    // A failed announcement is printed, and the loop continues with the remaining
                    // connections.
                    ex.printStackTrace();
                    }
                }
            }
        
        /*
         * Find the V-Class client and set up a group listener.
         */
        if (vclassClient == null)
            {
            // clients() must already be set here; the listeners are attached once for the whole
            // class.
            vclassClient = clients();
            clients().addClientGroupListener(this);
            clients().getClientList().addClientListener(this);
            }
        
        if (recordingButton == null)
            {
            recordingButton = new JToggleButton();
            recordingButton.setPreferredSize(new Dimension(24, 24));
            recordingButton.setIcon(RecordingReleasedIcon);
            recordingButton.setSelectedIcon(RecordingPressedIcon);
            recordingButton.addActionListener(new ActionListener()
                {
                public void actionPerformed(ActionEvent e)
                    {
                    recordingButtonAction();
                    }
                });
            // Applies the initial recording state to the new button and broadcasts it to the
            // connections present.
            setRecordingOn(recordingOn);
            }
        }
    

    /**
     * Get the attendee imageRoot associated with this feed.
     */
    public LogicalImageRoot getImageRoot()
        {
        // The root is fetched once and cached under the same lock as the feed index map; a missing
        // container, as for audio and text feeds, is only logged.
        synchronized (feedIndexByNameMap)
            {
            if (logicalRoot == null)
                {
                if (container == null)
                    System.err.println("AttendeeService.getImageRoot: " + hashCode() + ", no container: " + container + ", for: " + feedName);
                
                logicalRoot = ComponentRepaintManager.getInstance().getImageRoot(container);
                }
            return logicalRoot;
            }
        }
    
    public static Dimension getImageSize()
        {
        return imageSize;
        }
    
    public static boolean isImageSizeSet()
        {
        return imageSizeSet;
        }
    
    public static boolean isRecording()
        {
        return recordingOn;
        }
    
    public void setSizeChanged(Dimension imageSize)
        {
        // Only image feeds (type 0) accept size changes; other types throw.
        if (feedType != 0)
            throw new RuntimeException("Cannot send image tiles contents to a feed: " + AttendeeIOPacketUtils.FEED_NAMES[feedType]);
        
        // Without a default -imagesize argument, each reported size overwrites the static
        // imageSize while imageSizeSet stays false.
        if (!isImageSizeSet())
            AttendeeService.imageSize = imageSize;
        
        FeedSubscription[] subscriptions;
        
        synchronized (feedSubscribersMap)
            {
            if (!isCapturingData() || feedSubscribersMap.isEmpty())
                return;
            subscriptions = new FeedSubscription[feedSubscribersMap.size()];
            subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
        
        for (int i = 0; i < subscriptions.length; i++)
            {
            subscriptions[i].setSizeChanged(imageSize);
            }
        }
    
    public void setFeedVisible(boolean visible)
        {
        this.visible = visible;
        
        // The flag is kept even when capture is off, so subscribeToFeed can pass it on later.
        if (!isCapturingData())
            return;
        
        FeedSubscription[] subscriptions;
        
        synchronized (feedSubscribersMap)
            {
            subscriptions = new FeedSubscription[feedSubscribersMap.size()];
            subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
        
        for (int i = 0; i < subscriptions.length; i++)
            subscriptions[i].getConnection().setFeedVisible(subscriptions[i].getFeedIndex(), visible);
        }
    
    /**
     * Iconify the specified frame if we are not echoing data to the client.
     */
    public static void iconifyIfNotEchoing(Frame frame)
        {
        // Minimizes the frame only when -noserverecho turned echoing off; a null frame is ignored.
        if (isEchoingData() == false && frame != null)
            frame.setExtendedState(Frame.ICONIFIED);
        }
    
    public void clientGroupChanged(ClientGroupEvent e)
        {
        ClientInfo ci = e.getClient();
        // A group move is reported as add-participant with an empty name and display name,
        // carrying the client's new group.
        sendCommandToAll(AttendeeIOPacketUtils.encodeAddParticipant("", ci.getAddress(), ci.getGroupID(), "", sessionTime()));
        }
    
    public void clientGroupCreated(ClientGroupEvent e)
        {
        sendCommandToAll(AttendeeIOPacketUtils.encodeCreateGroup(e.getGroupName(), e.getGroupID(), sessionTime()));
        }
    
    public void clientGroupDeleted(ClientGroupEvent e)
        {
        sendCommandToAll(AttendeeIOPacketUtils.encodeDeleteGroup(e.getGroupID(), sessionTime()));
        }
    
    public void clientGroupRenamed(ClientGroupEvent e)
        {
        sendCommandToAll(AttendeeIOPacketUtils.encodeRenameGroup(e.getGroupName(), e.getGroupID(), e.getPreviousGroupName(), e
                .getPreviousGroupID(), sessionTime()));
        }
    
    public void onAddClient(ClientEvent e)
        {
        // Looks up the newly added client to send its name, group and display name.
        ClientInfo ci = clients().getClientList().get(e.getAddress());
        sendCommandToAll(AttendeeIOPacketUtils.encodeAddParticipant(ci.getName(), e.getAddress(), ci.getGroupID(), ci.getDisplayName(),
                sessionTime()));
        }
    
    public void onRemoveClient(ClientEvent e)
        {
        sendCommandToAll(AttendeeIOPacketUtils.encodeRemoveParticipant(e.getAddress(), sessionTime()));
        }
    
    private static void sendCommandToAll(byte[] packet)
        {
        // An exception from one connection is printed, and the loop goes on to the remaining
        // connections.
        synchronized (clientSet)
            {
            Iterator iter = clientSet.iterator();
            while (iter.hasNext())
                try
                    {
                    ((ClientConnection) iter.next()).sendCommand(packet);
                    }
                catch (Exception ex)
                    {
                    ex.printStackTrace();
                    }
            }
        }
    
    public static int processArguments(String[] args, int index)
        {
        // Handles one switch at args[index] and returns the index of the last argument consumed
        // (index, or index+1 for switches that take a value), or -1 when the switch is unknown or
        // the service is disabled; for example, {"-imagemsec","2000"} at 0 returns 1 and sets
        // sendDelay to 1000.
        if (!AttendeeServiceEnabled)
            return -1;
        
        int newIndex = index;
        // Only the switch is lower-cased; the values that follow keep their case except the
        // -imagesize feed name and encoding.
        String arg = args[newIndex].toLowerCase();
        
        if (arg.equals(MULTIMEDIA_FILE_ARG))
            {
            captureData = true;
            mrFile = new MRFile(args[++newIndex]);
            }
        else if (arg.equals(IMAGE_SIZE_ARG))
            {
            StringTokenizer sizeTokens = new StringTokenizer(args[++newIndex], ",");
            int width, height;
            String feedName;
            // Lossless (1) is assumed when no encoding word is given or the word is unknown.
            byte encoding = 1;
            try
                {
                width = Integer.parseInt(sizeTokens.nextToken());
                height = Integer.parseInt(sizeTokens.nextToken());
                }
            catch (NumberFormatException ex)
                {
                // A non-integer width or height falls back to 320x240.
                Debug.error("Invalid -imageSize argument (s/b: w,h): " + args[newIndex]);
                width = DEFAULT_WIDTH;
                height = DEFAULT_HEIGHT;
                }
            
            // A third token names the feed the size applies to; with only w,h the size becomes the
            // default.
            if (sizeTokens.hasMoreTokens())
                {
                feedName = sizeTokens.nextToken().toLowerCase();
                
                if (sizeTokens.hasMoreTokens())
                    {
                    String enc = sizeTokens.nextToken().toLowerCase();
                    if (enc.equals(LOSSY_ENCODING))
                        encoding = 0;
                    else if (enc.equals(LOSSLESS_ENCODING))
                        encoding = 1;
                    }
                outputSizeMap.put(feedName, new ImageFeedSpec(feedName, width, height, encoding));
                }
            else
                feedName = "";
            
            // For example, "-imagesize 640,480" sets a default size of 640x480 with encoding 1.
            if (feedName.length() == 0)
                {
                //  This is the default feed size
                imageSize = new Dimension(width, height);
                imageSizeSet = true;
                defaultEncoding = encoding;
                }
            }
        else if (arg.equals(DISPLAY_SERVER_ARG))
            {
            captureData = true;
            captureDataSet = true;
            }
        else if (arg.equals(NOT_SERVER_ARG))
            {
            //  Don't allow this to override -multimedia
            if (mrFile == null)
                {
                captureData = false;
                captureDataSet = true;
                }
            }
        else if (arg.equals(SERVER_ECHO_ARG))
            {
            echoData = true;
            echoDataSet = true;
            }
        else if (arg.equals(NO_SERVER_ECHO_ARG))
            {
            echoData = false;
            echoDataSet = true;
            }
        else if (arg.equals(FEEDS_ARG))
            {
            feeds = args[++newIndex];
            }
        else if (arg.equals(SEND_DELAY_ARG))
            {
            // The value is clamped to 0..1000; for example, -5 gives 0 and 2000 gives 1000.
            int delay = Integer.parseInt(args[++newIndex]);
            if (delay < MIN_DELAY)
                sendDelay = 0;
            else if (delay > MAX_DELAY)
                sendDelay = MAX_DELAY;
            else
                sendDelay = delay;
            }
        else if (arg.equals(SERVER_PORT))
            {
            // Naming a port also turns capture on.
            attendeePort = Integer.parseInt(args[++newIndex]);
            captureData = true;
            }
        else if (arg.equals(SERVER_PORT_AUTO))
            {
            attendeePortSearchLimit = Integer.parseInt(args[++newIndex]);
            captureData = true;
            }
        else if (arg.equals(RECORDING_ON))
            {
            setRecordingOn(true);
            }
        else if (arg.equals(RECORDING_OFF))
            {
            setRecordingOn(false);
            }
        else if (arg.equals(ALLOW_UPSCALE_ARG))
            {
            allowUpscale = true;
            }
        else if (arg.equals(PREVENT_UPSCALE_ARG))
            {
            allowUpscale = false;
            }
        else if (arg.equals(PROGRESS_ADDRESS))
            {
            String address = "";
            int port = 0;
            
            // Expects host:port; without a port part no socket is opened.
            StringTokenizer addressTokens = new StringTokenizer(args[++newIndex], ":");
            
            try
                {
                if (addressTokens.hasMoreTokens())
                    {
                    address = addressTokens.nextToken();
                    
                    if (addressTokens.hasMoreTokens())
                        {
                        port = Integer.parseInt(addressTokens.nextToken());
                        Socket progressSocket = new Socket(address, port);
                        progressStream = new PrintStream(new BufferedOutputStream(progressSocket.getOutputStream()));
                        }
                    }
                }
            catch (Exception ex1)
                {
                // Any failure to connect or parse is logged, and progress reporting stays off.
                Debug.error("Cannot attach to Progress Stream: " + address + ":" + port);
                progressStream = null;
                }
            }
        else
            return -1;
        return newIndex;
        }
    
    /**
     * Class objects resolved once by class$ for start()'s Imps.findBest lookups.
     */
    static Class sessionTimeAPIClass;
    static Class playbackTimeAPIClass;
    
    static Class class$(String x0)
        {
        try
            {
            // Loads the class by name; a missing class is rethrown as NoClassDefFoundError with
            // the same message.
            return Class.forName(x0);
            }
        catch (ClassNotFoundException x1)
            {
            throw new NoClassDefFoundError(x1.getMessage());
            }
        }
    }
