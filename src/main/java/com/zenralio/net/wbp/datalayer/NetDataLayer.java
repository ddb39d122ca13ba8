/*
 * Implements a data layer that sits between callers sending WBPPacket objects and an
 * INetTransLayer carrying raw DataPacket units. Outgoing packets are split into fragments, given
 * sequence, session and window numbers per destination ConnectionChannel, written to the transport
 * and held in a per-session SndPacketCache. A timer-driven watcher resends from that cache until
 * the peer's feedback removes entries or their cache time runs out. Incoming data is read by
 * NetDataReader, queued to DataPacketHandler, parsed and passed to a WBPDataFactory per remote
 * session. init must run before send, because it creates the timer scheduler, the cache map and
 * the background tasks.
 */
package com.zenralio.net.wbp.datalayer;

import com.zenralio.net.wbp.datalayer.packet.WBPFragment;
import com.zenralio.net.wbp.datalayer.packet.WBPPacket;
import com.zenralio.net.wbp.datalayer.process.WBPDataFactory;
import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.log.Logger;
import com.zenralio.net.wbp.scheduler.TaskHolder;
import com.zenralio.net.wbp.scheduler.TaskScheduler;
import com.zenralio.net.wbp.scheduler.TimerContext;
import com.zenralio.net.wbp.scheduler.TimerScheduler;
import com.zenralio.net.wbp.translayer.INetTransLayer;
import com.zenralio.net.wbp.translayer.address.IAddress;
import com.zenralio.net.wbp.translayer.packet.DataPacket;
import com.zenralio.net.wbp.utils.ParamsUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;

/**
 * Shared state between the nested classes lives here: the connection map, the cache map and the
 * tuning values set in init. Every ConnectionChannel and SndPacketCache reads these through the
 * outer instance.
 */
public class NetDataLayer implements INetDataLayer {
    private Logger logger = Logger.getLogger(NetDataLayer.class);

    private INetTransLayer transLayer;
    private IWBPPackListener wbpListener;
    private TimerScheduler timerScheduler;
    /**
     * Receive-side factories keyed by the cid of the first packet in each parsed batch, filled
     * lazily by DataPacketHandler.
     */
    private Map<Long, WBPDataFactory> revPacketProcessFactorys = new HashMap<Long, WBPDataFactory>();
    /**
     * Send caches keyed by cid. The map is built in init, so calling getSndPacketCache before init
     * fails on a null map.
     */
    private Map<Long, SndPacketCache> sndPacketCaches;
    private Timer timer;
    private int maxSndCacheTime;
    private int resendWindowTime;
    private int resendMaxTimes;
    private int fragmentMaxBytes;
    private int dataFlowLimit;
    private Properties inits;
    private TaskScheduler taskScheduler;
    private DataPacketHandler dataPacketHandler;
    /**
     * One channel per destination, keyed by IAddress.getUrl(), so two address objects with the
     * same URL share a channel and its counters.
     */
    private Map<String, ConnectionChannel> connections = new HashMap<String, ConnectionChannel>();

    /**
     * Each constant's name() is used as the property key when reading the init Properties.
     */
    public static enum Params {
        MaxSndCacheTime, DataPacketBufSize, PacketCacheEnable, ResendWindowTime, ResendMaxTimes, FragmentMaxBytes, DataFlowLimit, NetLinkType;
    }

    public static enum NetLinkType {
        boardband, adsl, satellite;
        /**
         * Matches the constant name case-insensitively, so "ADSL" yields adsl; null or an
         * unmatched string returns null.
         */
        public static NetLinkType isWhat(String type) {
            if (type != null) {
                for (NetLinkType t : values()) {
                    if (t.name().equalsIgnoreCase(type)) {
                        return t;
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void init(Properties inits, TaskScheduler taskScheduler) throws WBPException {
        try {
            this.inits = inits;
            // A missing NetLinkType property falls back to "boardband". An unrecognised value
            // makes isWhat return null, which also lands in the final else branch.
            NetLinkType linkType = NetLinkType.isWhat(ParamsUtils.getString(inits, Params.NetLinkType.name(),
                    NetLinkType.boardband.name()));
            // Satellite defaults are the loosest: 30000 ms cache time, 2000 ms resend window, 3
            // resends and a flow limit of 100. That limit throttles heavily in DataFlowControl.
            if (linkType == NetLinkType.satellite) {
                maxSndCacheTime = ParamsUtils.getInt(inits, Params.MaxSndCacheTime.name(), 30 * 1000);
                resendWindowTime = ParamsUtils.getInt(inits, Params.ResendWindowTime.name(), 2 * 1000);
                resendMaxTimes = ParamsUtils.getInt(inits, Params.ResendMaxTimes.name(), 3);
                dataFlowLimit = ParamsUtils.getInt(inits, Params.DataFlowLimit.name(), 100);
            } else if (linkType == NetLinkType.adsl) {
                maxSndCacheTime = ParamsUtils.getInt(inits, Params.MaxSndCacheTime.name(), 10 * 1000);
                resendWindowTime = ParamsUtils.getInt(inits, Params.ResendWindowTime.name(), 1500);
                resendMaxTimes = ParamsUtils.getInt(inits, Params.ResendMaxTimes.name(), 3);
                dataFlowLimit = ParamsUtils.getInt(inits, Params.DataFlowLimit.name(), 1024 / 2);
            } else {
                maxSndCacheTime = ParamsUtils.getInt(inits, Params.MaxSndCacheTime.name(), 10 * 1000);
                resendWindowTime = ParamsUtils.getInt(inits, Params.ResendWindowTime.name(), 500);
                resendMaxTimes = ParamsUtils.getInt(inits, Params.ResendMaxTimes.name(), 3);
                dataFlowLimit = ParamsUtils.getInt(inits, Params.DataFlowLimit.name(), 1024 * 100);
            }
            fragmentMaxBytes = ParamsUtils.getInt(inits, Params.FragmentMaxBytes.name(), 1000);
            // java.util.Timer drives the TimerScheduler at its own tick duration. SndPacketCache
            // watchers are scheduled on this TimerScheduler, so resends stop once uninit cancels
            // it.
            timerScheduler = new TimerScheduler(new TimerContext(60, 100));
            timer = new Timer();
            timer.scheduleAtFixedRate(timerScheduler, 0, timerScheduler.getTimerContext().getTickDuration());
            this.taskScheduler = taskScheduler;
            dataPacketHandler = new DataPacketHandler();
            // The handler is kept in a field because NetDataReader pushes packets into it. Both
            // run as fixed tasks of the caller's TaskScheduler.
            this.taskScheduler.registerFixedTask(dataPacketHandler, DataPacketHandler.TAG);
            this.taskScheduler.registerFixedTask(new NetDataReader(), NetDataReader.TAG);
            sndPacketCaches = new HashMap<Long, NetDataLayer.SndPacketCache>();
            logger.i("netdatalayer init success.[maxSndCacheTime=%dms, resendWindowTime=%dms, resendMaxTimes=%d, fragmentMaxBytes=%d",
                    maxSndCacheTime, resendWindowTime, resendMaxTimes, fragmentMaxBytes);

        } catch (Exception e) {
            throw new WBPException(WBPError.unkown, e);
        }

    }

    @Override
    public void init(Properties inits, INetTransLayer transLayer, TaskScheduler taskScheduler) throws WBPException {
        setTransLayer(transLayer);
        init(inits, taskScheduler);
    }

    @Override
    public void uninit() {
        try {
            timer.cancel();
            timerScheduler.cancel();
        } catch (Exception e) {
        }

    }

    @Override
    public void setWBPListener(IWBPPackListener wbpListener) {
        this.wbpListener = wbpListener;
    }

    /**
     * Creates the channel on first use under the map's lock, so concurrent callers for the same
     * URL get one shared instance and one local session id.
     */
    public ConnectionChannel getConnection(IAddress address) {
        synchronized (connections) {
            if (!connections.containsKey(address.getUrl()))
                connections.put(address.getUrl(), new ConnectionChannel(address));
            return connections.get(address.getUrl());
        }
    }

    /**
     * Creating a cache also schedules its resend watcher, so each new id adds one repeating timer
     * task.
     */
    public SndPacketCache getSndPacketCache(long id) {
        synchronized (sndPacketCaches) {
            if (!sndPacketCaches.containsKey(id))
                sndPacketCaches.put(id, new SndPacketCache(id, resendWindowTime, resendMaxTimes));
            return sndPacketCaches.get(id);
        }
    }

    @Override
    public boolean testConnection(IAddress to) {
        ConnectionChannel connection = getConnection(to);
        if (connection != null) {
            return connection.testConnection();
        }
        return false;
    }

    @Override
    public DataFlowStatistics getDataFlowStatistics(IAddress to) {
        ConnectionChannel connection = getConnection(to);
        if (connection != null) {
            return connection.getDataFlowStatistics();
        }
        return null;
    }

    @Override
    public DataPacketLostStatistics getDataPacketLostStatistics(IAddress to) {
        ConnectionChannel connection = getConnection(to);
        if (connection != null) {
            return connection.getDataPacketLostStatistics();
        }
        return null;
    }

    @Override
    public NumericalStatistics getNetDelayStatistics(IAddress to) {
        ConnectionChannel connection = getConnection(to);
        if (connection != null) {
            return connection.getNetDelayStatistics();
        }
        return null;
    }

    @Override
    public void send(WBPPacket packet) throws WBPException {
        try {
            // Fragmenting happens before isFragment is checked, so the fragment limit from init
            // decides which branch runs.
            packet.fragment(fragmentMaxBytes);
            ConnectionChannel connection = getConnection(packet.getTo());
            CID cid = connection.getCid();
            PidGenerator pidGenerator = connection.getPidGenerator();

            if (packet.isFragment()) {
                // The loss statistic's total grows by the fragment count up front. Resends later
                // add to both total and lost.
                connection.getDataPacketLostStatistics().increaseTotal(packet.getFragments().size());
                Iterator<Integer> it = packet.getFragments().keySet().iterator();
                // This id is replaced at i == 0 below, so it only serves as a starting value.
                int windowId = connection.getWindowIdGenerator().getId();
                int i = 0;
                while (it.hasNext()) {
                    WBPFragment fragment = packet.getFragments().get(it.next());
                    DataPacket p = null;
                    fragment.getHeader().setSn0(pidGenerator.getId());
                    fragment.getHeader().setSid0(cid.getLsid());
                    // A new window id is taken every 10 fragments. With 25 fragments, fragments
                    // 0–9, 10–19 and 20–24 each share one id. That grouping is what the resend
                    // logic probes per window.
                    if (i % 10 == 0) {
                        windowId = connection.getWindowIdGenerator().getId();
                    }
                    i++;
                    fragment.getHeader().setWindowid(windowId);
                    // A positive per-packet cache time wins; zero or negative falls back to
                    // maxSndCacheTime. The value also becomes the DataPacket's cache time, which
                    // resend uses as its expiry age.
                    fragment.getHeader().setTimeout(packet.getCacheTime() > 0 ? packet.getCacheTime() : maxSndCacheTime);
                    p = fragment.toDPacket();
                    p.setTo(packet.getTo());
                    p.setCacheTime(fragment.getHeader().getTimeout());
                    logger.d("send data fragment packet (cid:%d, sn0:%d, sn:%d, fragmentsize:%d,fragmentNo:%d) to %s",
                            fragment.getHeader().getSid0(), fragment.getHeader().getSn0(), fragment.getHeader().getSn(),
                            fragment.getHeader().getFragmentSize(), fragment.getHeader().getFragmentNo(),
                            packet.getTo().getUrl());
                    // Passing true caches the unit, unlike hi, hello, ack and feedback packets,
                    // which call ConnectionChannel.send directly.
                    send(connection, p, true);
                }
            } else {
                connection.getDataPacketLostStatistics().increaseTotal(1);
                DataPacket p = null;
                packet.getHeader().setSn0(pidGenerator.getId());
                packet.getHeader().setSid0(cid.getLsid());
                int windowId = connection.getWindowIdGenerator().getId();
                packet.getHeader().setWindowid(windowId);
                packet.getHeader().setTimeout(packet.getCacheTime() > 0 ? packet.getCacheTime() : maxSndCacheTime);
                p = packet.toDPacket();
                p.setTo(packet.getTo());
                p.setCacheTime(packet.getHeader().getTimeout());

                logger.d("send data packet (cid:%d, sn0:%d, sn:%d) to %s", packet.getHeader().getSid0(), packet
                        .getHeader().getSn0(), packet.getHeader().getSn(), packet.getTo().getUrl());
                send(connection, p, true);
            }
        } catch (WBPException e) {
            throw e;
        } catch (Exception e) {
            throw new WBPException(WBPError.unkown, e);
        }
    }

    /**
     * The write happens before caching, so a transport exception leaves nothing in the cache for
     * that packet.
     */
    private void send(ConnectionChannel connection, DataPacket p, boolean bCache) throws WBPException {
        connection.send(p);
        if (bCache) {
            getSndPacketCache(p.getCid()).add(p.getSn0(), p);
        }
    }

    @Override
    public void removeCachePacket(IAddress to, int sn) {
        try {
            ConnectionChannel connection = getConnection(to);
            CID cid = connection.getCid();
            SndPacketCache cache = getSndPacketCache(cid.getLsid());
            cache.removeCachePacketBySn(sn);
        } catch (Exception e) {
        }

    }

    @Override
    public void setTransLayer(INetTransLayer transLayer) {
        this.transLayer = transLayer;
    }

    /**
     * Forwards parsed application packets to the listener set through setWBPListener. Each receive
     * factory is created with this object.
     */
    private IWBPPackListener innerWbpListener = new IWBPPackListener() {

        @Override
        public void onPacket(WBPPacket packet) {
            NetDataLayer.this.wbpListener.onPacket(packet);
        }
    };

    /**
     * Handles the control traffic that receive factories report: hi, hello and feedback. It also
     * sends this side's own feedback packets.
     */
    private IWBPDataProcessEventListener innerProcessEventListener = new IWBPDataProcessEventListener() {

        @Override
        public void onHi(WBPPacket packet) {
            try {
                ConnectionChannel connection = getConnection(packet.getFrom());
                connection.replyHello(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHello(WBPPacket packet) {
            try {
                ConnectionChannel connection = getConnection(packet.getFrom());
                try {
                    long t = System.currentTimeMillis();
                    // The delay is this machine's clock minus the timestamp carried in the packet
                    // header.
                    long delay = t - packet.getHeader().getTiemstamps();
                    connection.setLinkDelay((int) delay);
                    // More than 1000 ms marks the channel as satellite; anything else marks it
                    // boardband.
                    if (delay > 1000) {
                        connection.setLinkType(NetLinkType.satellite);
                    } else {
                        connection.setLinkType(NetLinkType.boardband);
                    }
                    connection.sayHello();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFeedback(WBPPacket packet) {
            try {
                ConnectionChannel connection = getConnection(packet.getFrom());
                CID cid = connection.getCid();
                {
                    try {
                        WBPPacket p = WBPPacket.buildAck(packet);
                        // Control packets carry sn0 0 and are not cached, so they are never
                        // resent.
                        p.getHeader().setSn0(0);
                        p.getHeader().setSid0(cid.getLsid());
                        DataPacket p1 = p.toDPacket();
                        p1.setTo(p.getTo());
                        connection.send(p1);
                        logger.d("send ack packet(url=%s,sn0:%d,sn:%d)", p.getTo().getUrl(), p.getHeader().getSn0(), p
                                .getHeader().getSn());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                {
                    // The content is decoded with the platform default charset into the comma list
                    // that SndPacketCache.feedback parses. A malformed number throws, and the
                    // outer catch prints it.
                    String sn0sData = new String(packet.getContent());
                    getSndPacketCache(cid.getLsid()).feedback(sn0sData);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        @Override
        public void feedback(WBPPacket packet) {
            try {
                ConnectionChannel connection = getConnection(packet.getTo());
                CID cid = connection.getCid();
                PidGenerator pidGenerator = connection.getPidGenerator();
                {
                    DataPacket p = null;
                    // Holding the generator's lock serialises these writes with other code that
                    // locks the same PidGenerator. The send path above does not take this lock.
                    synchronized (pidGenerator) {
                    	packet.getHeader().setSn0(0);
                        packet.getHeader().setSid0(cid.getLsid());
                        p = packet.toDPacket();
                        p.setTo(packet.getTo());
                        connection.send(p);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Consumer of the queue that NetDataReader fills. It parses each DataPacket into WBPPackets
     * and hands each batch to the factory for its session.
     */
    public class DataPacketHandler implements Runnable {
        public static final String TAG = "DataPacketHandler";
        /**
         * Guarded by its own monitor, because add runs on the reader thread and poll runs on this
         * handler's thread.
         */
        private Queue<DataPacket> dataPackQueue = new LinkedList<DataPacket>();
        /**
         * One stream buffer per handler, shared by every stream source. It is created lazily on
         * the first DataStream packet.
         */
        private ByteBuffer buffer;

        public void add(DataPacket packet) {
            synchronized (dataPackQueue) {
                dataPackQueue.add(packet);
            }
        }

        public void initBuffer() {
            // The size comes from DataPacketBufSize, defaulting to 102400 bytes. Data beyond the
            // remaining capacity makes put throw, which the run loop's outer catch prints.
            int dataBufferSize = ParamsUtils.getInt(inits, Params.DataPacketBufSize.name(), 1024 * 100);
            buffer = ByteBuffer.allocate(dataBufferSize);

        }

        @Override
        public void run() {
            // Loops until the thread is interrupted. An InterruptedException from the idle sleep
            // also ends the loop; other exceptions are printed and the loop continues.
            while (!Thread.interrupted()) {
                try {
                    DataPacket data = null;
                    synchronized (dataPackQueue) {
                        if (!dataPackQueue.isEmpty()) {
                            data = dataPackQueue.poll();
                        }
                    }
                    if (data != null) {
                        List<WBPPacket> packets = new LinkedList<WBPPacket>();
                        // A datagram is self-contained, so it yields at most one packet.
                        if (data.getType() == DataPacket.DataType.Datagram) {
                            WBPPacket p = WBPPacket.parse(data);
                            if (p != null) {
                                packets.add(p);
                            }
                        } else if (data.getType() == DataPacket.DataType.DataStream) {
                            // Stream bytes are appended, then as many whole packets as the buffer
                            // holds are parsed out. A partial packet stays buffered for the next
                            // chunk.
                            if (buffer == null) {
                                initBuffer();
                            }
                            buffer.put(data.getData());
                            // Parsing ends only on notEnoughHeaderData. Other WBPException errors
                            // are swallowed and parsing is retried.
                            do {
                                WBPPacket p = null;
                                try {
                                    p = WBPPacket.parse(buffer, data.getFrom(), data.getTo());
                                    if (p != null) {
                                        packets.add(p);
                                    }
                                } catch (WBPException e) {
                                    if (e.getError() == WBPError.notEnoughHeaderData) {
                                        break;
                                    }
                                }
                            } while (true);
                        }
                        WBPDataFactory factory = null;
                        // Only the first packet's cid and sender decide the factory, and the whole
                        // batch goes to that factory.
                        if (!packets.isEmpty()) {
                            WBPPacket packet = packets.get(0);
                            long sid = packet.getCid();
                            ConnectionChannel conn = getConnection(packet.getFrom());
                            CID cid = conn.getCid();
                            if (cid != null) {
                                // The channel remembers the peer's session id from the latest
                                // batch, overwriting any earlier value.
                                if (cid.getRsid() != sid) {
                                    cid.setRsid(sid);
                                }
                            }
                            // A new factory is created once per remote cid, initialised with the
                            // same Properties and sender address, then reused.
                            factory = revPacketProcessFactorys.get(sid);
                            if (factory == null) {
                                factory = WBPDataFactory.create(packet.getHeader().getSid0(), innerWbpListener, innerProcessEventListener,
                                        timerScheduler);
                                factory.init(inits);
                                factory.setFromAddr(packet.getFrom());
                                revPacketProcessFactorys.put(sid, factory);
                            }
                            factory.process(packets);
                        }

                    } else {
                        // When the queue is empty, sleeping 1 ms keeps the loop from spinning at
                        // full CPU.
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Producer side: it pulls raw data from the transport and queues it for DataPacketHandler,
     * counting downloaded bytes per sender.
     */
    public class NetDataReader implements Runnable {
        public static final String TAG = "NetDataReader";

        @Override
        public void run() {
            while (!Thread.interrupted()) {
                try {
                    // A null result simply starts the next iteration.
                    DataPacket packet = transLayer.readData();
                    if (packet != null) {
                        dataPacketHandler.add(packet);
                        ConnectionChannel conn = getConnection(packet.getFrom());
                        // Bytes are counted after queueing, against the channel for the packet's
                        // sender URL.
                        conn.getDataFlowStatistics().updateDownloadData(packet.getData().length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Send cache for one session id, keyed by sn0. Feedback removes entries, and a repeating
     * watcher resends or expires what remains.
     */
    public class SndPacketCache {
        /**
         * LinkedHashMap keeps insertion order, so resend visits packets oldest first. The first
         * packet found for a window is therefore its earliest-cached one.
         */
        private Map<Integer, DataPacket> sndPacketCache = new LinkedHashMap<Integer, DataPacket>();
        private long id;
        private int resendTimes;
        private int resendWindowTime;
        private CacheWindowWatcher watcher;
        /**
         * Window ids that received feedback since the last resend tick. The list is read and
         * cleared in resend under the sndPacketCache lock.
         */
        private List<Integer> feedbackWindowIds;

        /**
         * The constructor schedules the watcher immediately, so the first resend check runs one
         * resend window after creation.
         */
        public SndPacketCache(long id, int resendWindowTime, int resendTimes) {
            this.id = id;
            setResendTimes(resendTimes);
            setResendWindowTime(resendWindowTime);
            watcher = new CacheWindowWatcher();
            feedbackWindowIds = new LinkedList<Integer>();
            watcher.setTask(timerScheduler.addTask(watcher, getResendWindowTime()));
        }

        /**
         * Cancels the pending watcher task and schedules a fresh one, which restarts the full
         * window delay.
         */
        public synchronized void resetCacheWatcher() {
            if (watcher.getTask() != null) {
                timerScheduler.removeTask(watcher.getTask());
                watcher.setTask(null);
            }
            watcher.setTask(timerScheduler.addTask(watcher, getResendWindowTime()));
        }

        public void add(int sn0, DataPacket p) {
            synchronized (sndPacketCache) {
                sndPacketCache.put(sn0, p);
            }
        }

        // sn0sData is a comma-separated list of single sn0 values or "start-end" ranges
        public void feedback(String sn0sData) {
            // For "3,7-9", entry 3 is removed, then 7, 8 and 9 where present. Missing sn0 values
            // are ignored.
            String[] sn0s = sn0sData.split(",");
            for (int i = 0; i < sn0s.length; i++) {
                String sn0_str = sn0s[i];
                if (sn0_str.indexOf("-") != -1) {
                    String[] s_e = sn0_str.split("-");
                    int start = Integer.valueOf(s_e[0]);
                    int end = Integer.valueOf(s_e[1]);
                    removeCachePacketsBySn0Range(start, end);
                } else {
                    int sn0 = Integer.valueOf(sn0_str);
                    removeCachePacketBySn0(sn0);
                }
            }
        }

        /**
         * Matching keys are collected first and removed in a second pass, so the key set is not
         * changed while it is iterated. The nested lock is reentrant.
         */
        private void removeCachePacketsBySn0Range(int start, int end) {
            synchronized (sndPacketCache) {
                List<Integer> inRange = new LinkedList<Integer>();
                for (Integer sn0 : sndPacketCache.keySet()) {
                    if (sn0 >= start && sn0 <= end) {
                        inRange.add(sn0);
                    }
                }
                for (Integer sn0 : inRange) {
                    removeCachePacketBySn0(sn0);
                }
            }
        }

        /**
         * Removal also records the packet's window as having feedback. The next resend tick then
         * resends every eligible packet of that window, not just one probe.
         */
        public void removeCachePacketBySn0(int sn0) {
            synchronized (sndPacketCache) {
                if (sndPacketCache.containsKey(sn0)) {
                    DataPacket p = sndPacketCache.get(sn0);
                    if (!feedbackWindowIds.contains(p.getWindowId())) {
                        feedbackWindowIds.add(p.getWindowId());
                    }
                    sndPacketCache.remove(sn0);
                    logger.d("use sn0 remove cache packet(%d,%d)", this.id, sn0);
                }

            }
        }

        /**
         * This is the only removal that scans every entry comparing sn. It does not mark the
         * window as having feedback.
         */
        public void removeCachePacketBySn(int sn) {
            synchronized (sndPacketCache) {
                Iterator<Integer> it = sndPacketCache.keySet().iterator();
                while (it.hasNext()) {
                    int sn0 = it.next();
                    DataPacket p = sndPacketCache.get(sn0);
                    if (p.getSn() == sn) {
                        logger.d("use sn remove cache packet(%d,%d)", this.id, sn0);
                        it.remove();
                    }
                }

            }
        }

        public int getResendTimes() {
            return resendTimes;
        }

        public void setResendTimes(int resendTimes) {
            this.resendTimes = resendTimes;
        }

        public int getResendWindowTime() {
            return resendWindowTime;
        }

        public void setResendWindowTime(int resendWindowTime) {
            this.resendWindowTime = resendWindowTime;
        }

        /**
         * Self-rescheduling task: each run resends, then schedules the next run one resend window
         * later. If resend throws, the rescheduling line is skipped and no further run is queued.
         */
        public class CacheWindowWatcher implements Runnable {

            private TaskHolder task;

            @Override
            public void run() {
                try {
                    // The window time is read on every run, so a changed value takes effect from
                    // the next scheduling.
                    SndPacketCache.this.resend();
                    setTask(timerScheduler.addTask(this, SndPacketCache.this.getResendWindowTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            public synchronized TaskHolder getTask() {
                return task;
            }

            public synchronized void setTask(TaskHolder task) {
                this.task = task;
            }

        }

        /**
         * A single pass under the cache lock decides each entry's fate. Entries past their cache
         * time are dropped, and those older than the window with resends left are queued to go out
         * again.
         */
        public void resend() {
            List<DataPacket> resendPackets = new LinkedList<DataPacket>();
            List<Integer> tentativeResendWindowIds = new LinkedList<Integer>();
            synchronized (sndPacketCache) {
                if (!sndPacketCache.isEmpty()) {
                    Iterator<Integer> it = sndPacketCache.keySet().iterator();
                    while (it.hasNext()) {
                        int sn0 = it.next();
                        DataPacket p = sndPacketCache.get(sn0);
                        long t = System.currentTimeMillis();
                        // Age is measured from the last send, which ConnectionChannel.send
                        // updates. Each resend therefore restarts both the window and the expiry
                        // clock.
                        long diff = t - p.getLastSndTime();
                        // Example with a 500 ms window, 10000 ms cache time and 3 resends. A
                        // packet last sent 600 ms ago is resent; one untouched for 10000 ms or
                        // more is dropped.
                        if (diff < p.getCacheTime()) {
                            if (diff > getResendWindowTime()) {
                                if (p.getResendCount() < this.getResendTimes()) {
                                    // A window that got feedback is treated as partly lost, so
                                    // every overdue packet in it is resent.
                                    if (feedbackWindowIds.contains(p.getWindowId())) {
                                        resendPackets.add(p);
                                        p.setResendCount(p.getResendCount() + 1);
                                    } else {
                                        // A window with no feedback gets one probe: only its first
                                        // overdue packet is resent on this tick.
                                        if (!tentativeResendWindowIds.contains(p.getWindowId())) {
                                            resendPackets.add(p);
                                            p.setResendCount(p.getResendCount() + 1);
                                            tentativeResendWindowIds.add(p.getWindowId());
                                        }
                                    }
                                }

                            }
                        } else {
                            logger.d("timeout remove cache packet(%d,%d)", id, sn0);
                            // Removal goes through the iterator, which is required to modify a
                            // LinkedHashMap during iteration.
                            it.remove();

                        }
                    }

                }
                // Clearing here limits the feedback marks to one tick, and the sends below still
                // happen under the cache lock.
                feedbackWindowIds.clear();
                Iterator<DataPacket> it = resendPackets.iterator();
                while (it.hasNext()) {
                    DataPacket p = it.next();
                    ConnectionChannel connection = getConnection(p.getTo());
                    // Each resend counts as one more sent and one more lost packet in the
                    // channel's statistics. Flow-control sleeps inside send occur while the lock
                    // is held.
                    connection.getDataPacketLostStatistics().increaseTotal(1).increaseLost(1);
                    connection.send(p);
                    logger.d("resend(sn0:%d to %s)", p.getSn0(), p.getTo().getUrl());
                }

            }

        }

    }

    /**
     * Per-destination state: the local session id, sn0 and window id generators, link delay
     * measurement, connection testing, flow control and traffic statistics.
     */
    public class ConnectionChannel {
        private String id;
        private IAddress address;
        private CID cid;
        private PidGenerator pidGenerator;
        private PidGenerator windowIdGenerator;
        /**
         * A new channel starts as satellite with a 2000 ms delay until hello replies report a
         * measured delay.
         */
        private NetLinkType linkType = NetLinkType.satellite;
        private int linkDelay = 2 * 1000;
        private NumericalStatistics linkDelayStatistics;
        private long lastTestTime = 0;
        private boolean bConnection = false;
        private int testFailedCount = 0;
        private boolean bSayHello = false;
        /**
         * How long a successful test result is reused before isTest asks for a fresh probe.
         * setLinkDelay retunes it.
         */
        private int testMaxInterval = 5 * 1000;
        private DataFlowControl dataFlowController;
        private DataFlowStatistics dataFlowStatistics;
        private DataPacketLostStatistics dataLostStatistics;

        /**
         * The local session id is generated once per channel and stamped as sid0 on every outgoing
         * packet. The flow limit is copied from init.
         */
        public ConnectionChannel(IAddress address) {
            this.id = address.getUrl();
            this.address = address;
            cid = new CID().setLsid(CID.generateId());
            pidGenerator = new PidGenerator(32767);
            windowIdGenerator = new PidGenerator(32767);
            linkDelayStatistics = new NumericalStatistics(100);
            dataFlowController = new DataFlowControl();
            dataFlowController.setFlowLimit(NetDataLayer.this.dataFlowLimit);
            dataFlowStatistics = new DataFlowStatistics();
            dataLostStatistics = new DataPacketLostStatistics();

        }

        public String getId() {
            return id;
        }

        public CID getCid() {
            return cid;
        }

        public PidGenerator getPidGenerator() {
            return pidGenerator;
        }

        public PidGenerator getWindowIdGenerator() {
            return windowIdGenerator;
        }

        public DataFlowStatistics getDataFlowStatistics() {
            return dataFlowStatistics;
        }

        public DataPacketLostStatistics getDataPacketLostStatistics() {
            return dataLostStatistics;
        }

        public NumericalStatistics getNetDelayStatistics() {
            return linkDelayStatistics;
        }

        /**
         * True when the last test is older than the interval or the channel is not marked
         * connected. A true result also stamps the test time.
         */
        public boolean isTest() {
            long t = System.currentTimeMillis();
            if (t - lastTestTime > getTestMaxInterval() || !bConnection) {
                lastTestTime = t;
                return true;
            }
            return false;

        }

        /**
         * Sends up to five hi packets, each waiting up to 2000 ms for sayHello, and returns the
         * resulting flag. Without a needed test, the stored result is returned at once.
         */
        public boolean testConnection() {
            try {
                if (isTest()) {
                    synchronized (this) {
                        bSayHello = false;
                        testFailedCount = 0;
                        // The loop ends on the first hello or after five failed waits.
                        // testFailedCount resets each test.
                        while (!bSayHello && testFailedCount < 5) {
                            sayHi();
                            if (!bSayHello) {
                                // wait releases this channel's monitor, which lets sayHello on
                                // another thread acquire it and notify.
                                this.wait(2 * 1000);
                            }
                            if (!bSayHello) {
                                testFailedCount++;
                            }
                        }
                        if (!bSayHello) {
                            bConnection = false;
                            logger.d("connection(%s) failed", address.getUrl());
                        } else {
                            bConnection = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bConnection;
        }

        /**
         * The hi packet carries sn0 0 and the local sid, and it is written uncached, so it is
         * never resent.
         */
        public void sayHi() {
            WBPPacket hi = WBPPacket.buildHi(address, 0, 0);
            DataPacket p = null;
            hi.getHeader().setSn0(0);
            hi.getHeader().setSid0(cid.getLsid());
            p = hi.toDPacket();
            p.setTo(hi.getTo());
            send(p);
            logger.d("send hi packet(url=%s,sn0:%d,sn:%d)", p.getTo().getUrl(), p.getSn0(), p.getSn());
        }

        /**
         * Answers a peer's hi. Any failure is printed, not rethrown.
         */
        public void replyHello(WBPPacket hi) {
            try {
                WBPPacket p = WBPPacket.buildHello(hi);
                p.getHeader().setSn0(0);
                p.getHeader().setSid0(cid.getLsid());
                DataPacket p1 = p.toDPacket();
                p1.setTo(p.getTo());
                send(p1);
                logger.d("send hello packet(url=%s,sn0:%d,sn:%d)", p1.getTo().getUrl(), p1.getSn0(), p1.getSn());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets the flag under the same monitor testConnection waits on, so a waiting test sees it
         * after notify.
         */
        public void sayHello() {
            try {
                synchronized (this) {
                    this.bSayHello = true;
                    this.notify();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getLinkDelay() {
            return linkDelay;
        }

        /**
         * The sample is capped at 5000 ms, and the stored delay becomes the running average, not
         * the last sample.
         */
        public void setLinkDelay(int delay) {
            linkDelay = delay > 5 * 1000 ? 5 * 1000 : delay;
            linkDelayStatistics.addNumber(delay > 5 * 1000 ? 5000 : delay);
            this.linkDelay = linkDelayStatistics.getStatiticsAvg();
            // Example: an average of 300 ms sets a 3000 ms test interval. Averages up to 100 give
            // 5000, up to 1000 give 2000, and higher give 1000.
            if (this.linkDelay <= 100) {
                setTestMaxInterval(5 * 1000);
            } else if (this.linkDelay > 100 && this.linkDelay <= 500) {
                setTestMaxInterval(3 * 1000);
            } else if (this.linkDelay > 500 && this.linkDelay <= 1000) {
                setTestMaxInterval(2 * 1000);
            } else {
                setTestMaxInterval(1 * 1000);
            }
            // getSndPacketCache creates the cache if absent, so the result is never null. A
            // 500–5000 ms average more than 100 ms from the cache's window is only logged at error
            // level.
            SndPacketCache cache = getSndPacketCache(cid.getLsid());
            if (cache != null) {
                if (this.linkDelay >= 500 && this.linkDelay <= 5000) {
                    if (Math.abs(cache.getResendWindowTime() - this.linkDelay) > 100) {
                        logger.e("setResendWindowTime=%d", this.linkDelay);
                    }
                }

            }

        }

        public NetLinkType getLinkType() {
            return linkType;
        }

        public void setLinkType(NetLinkType type) {
            this.linkType = type;
        }

        /**
         * Writes, stamps the send time used by resend, counts uploaded bytes, then applies flow
         * control. The sleep runs on the caller's thread after the write.
         */
        public void send(DataPacket p) throws WBPException {
            try {
                transLayer.writeData(p);
                p.setLastSndTime(System.currentTimeMillis());
                dataFlowStatistics.updateUploadData(p.getData().length);
                dataFlowController.control(p.getData().length);
            } catch (WBPException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new WBPException(WBPError.unkown, e);
            }
        }

        /**
         * Paces sends by turning each packet's bit count into a millisecond delay against
         * flowLimit. Delays below 1 ms are accumulated instead of slept at once.
         */
        public class DataFlowControl {
            private int flowLimit = 1024;
            private double delayCount = 0;
            private long lastDelayTime = 0;

            /**
             * Returns whole milliseconds to sleep; 0 means send on without pausing.
             */
            public int getFlowCtrlDelay(int dataLen) {
                // Each packet is counted as its length plus 70 bytes, in bits. Example: 1000 bytes
                // with a limit of 100 gives 1070 × 8 / 100 = 85.6, so the caller sleeps 85 ms.
                double delay = (dataLen + 70) * 8.0 / flowLimit;
                // With a limit of 102400, the same packet gives about 0.084 ms. That fraction is
                // added to delayCount rather than slept.
                if (delay < 1) {
                    delayCount += delay;
                    delay = 0;
                    long t = System.currentTimeMillis();

                    long diff = t - lastDelayTime;
                    // Once more than a second has passed since the last pause, the time is
                    // re-stamped. A gap under two seconds pays off the accumulated delay; a longer
                    // gap zeroes it.
                    if (diff > 1000) {
                        if (diff < 2 * 1000) {
                            delay = delayCount;
                            delayCount = 0;
                        } else {
                            delay = 0;
                            delayCount = delay;
                        }
                        lastDelayTime = t;
                    } else {
                        // Within the second, the accumulated fraction is slept only after it
                        // reaches 1 ms.
                        if (delayCount < 1) {
                            delay = 0;
                        } else {
                            delay = delayCount;
                            delayCount = 0;
                            lastDelayTime = t;
                        }
                    }
                }

                // Flooring drops the fractional part, so 85.6 becomes 85. That fraction is not
                // carried over.
                return (int) Math.floor(delay);
            }

            public int getFlowLimit() {
                return flowLimit;
            }

            public void setFlowLimit(int flowLimit) {
                this.flowLimit = flowLimit;
            }

            /**
             * Any exception, including interruption of the sleep, is printed and the send
             * continues.
             */
            public void control(int dataLen) {
                try {
                    int flowCtrlDelay = getFlowCtrlDelay(dataLen);
                    if (flowCtrlDelay > 0) {
                        Thread.sleep(flowCtrlDelay);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        public IAddress getAddress() {
            return address;
        }

        public void setAddress(IAddress address) {
            this.address = address;
        }

        public int getTestMaxInterval() {
            return testMaxInterval;
        }

        public void setTestMaxInterval(int testMaxInterval) {
            this.testMaxInterval = testMaxInterval;
        }

    }

    /**
     * Holds two session ids: Lsid is set at channel creation and sent as sid0, while Rsid is
     * overwritten from incoming packets' cid.
     */
    public static class CID {
        private static Random random = new Random();
        private long Rsid;
        private long Lsid;

        /**
         * The low 31 bits of the current millisecond time form the upper 32 bits of the id, and
         * Math.abs of a random int is ORed into the lower bits.
         */
        public static long generateId() {
            long t1 = System.currentTimeMillis();
            t1 = t1 & 0x7fffffff;
            return (t1 << 32) | Math.abs(random.nextInt());
        }

        public long getRsid() {
            return Rsid;
        }

        /**
         * Returns this so calls can be chained, as the channel constructor does with setLsid.
         */
        public CID setRsid(long rsid) {
            Rsid = rsid;
            return this;
        }

        public long getLsid() {
            return Lsid;
        }

        public CID setLsid(long lsid) {
            Lsid = lsid;
            return this;
        }

    }

}
