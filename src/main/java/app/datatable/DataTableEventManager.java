/*
 * Reacts to table transfer events by sending table contents and by starting or stopping periodic
 * tasks on the shared FleetBroadcastScheduler. Start and update events cancel the task keyed by
 * the table id. Update and end events then call handleEvent, which, unless the table reports
 * ready, schedules two tasks according to the table's CacheConfig flags: a timed push under the
 * table id, and a timed history snapshot under the table id plus ":history". A push event sends
 * the current units at once when event push is enabled. register adds this instance to the
 * ListenerRegistry list so that it receives these callbacks.
 */
package app.datatable;

import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.firmware.FleetBroadcastScheduler;
import app.support.LogUtil;
import app.support.NamedThreadFactory;
import com.mibebex.mid.service.MainService;
import cache.CacheConfig;
import codec.segment.DataBlockSegment;
import datatable.DataTableDataUnit;
import device.DataTable;
import frame.CountedMessage;
import listener.SegmentListener;
import model.CacheTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataTableEventManager implements DataEventListener {

    public DataTableEventManager(){
        ScheduledExecutorService fleetScheduledExecutor = new ScheduledThreadPoolExecutor(0,new NamedThreadFactory("FleetDataBroadCastThread"),new ThreadPoolExecutor.DiscardOldestPolicy());
        new HashMap<>();
    }

    @Override
    public void onEventStart(DataTable dataTable) {
        Objects.toString(dataTable);
        int logCount = LogUtil.logCount;
        String key = dataTable.getInfo().getAddress().getTableId();
        // The push task created by schedulePush is keyed by this same table id, so a new transfer
        // stops periodic pushing of the table's old content.
        FleetBroadcastScheduler.getInstance().cancelTask(key);
    }

    @Override
    public void onEventUpdate(DataTable dataTable) {
        Objects.toString(dataTable);
        int logCount = LogUtil.logCount;
        String key = dataTable.getInfo().getAddress().getTableId();
        // Cancelling before handleEvent means the push schedule is rebuilt from the table's
        // current CacheConfig on every update.
        FleetBroadcastScheduler.getInstance().cancelTask(key);
        handleEvent(dataTable);
    }

    @Override
    public void onEventPush(DataTable dataTable) {
        // Sent only when the table's cache flags allow event push; otherwise the event is ignored.
        if (dataTable.getInfo().getCacheConfig().getFlags().isEventPushEnabled()) {
            dataTable.toString();
            int logCount = LogUtil.logCount;
            CountedMessage m = new DataBlockSegment(dataTable.getInfo().getAddress(), dataTable.getUnits(), SegmentListener.GET_DATA_TABLE_CONTENT);
            MainService.getInstance().sendSecureData(255, m.toPacket().getBytes());
        }
    }

    @Override
    public void onEventEnd(DataTable dataTable) {
        Objects.toString(dataTable);
        int logCount = LogUtil.logCount;
        handleEvent(dataTable);
    }

    public void register() {
        ListenerRegistry.getInstance().listeners.add(this);
    }


    /**
     * 创建定时缓存任务
     */
    public final void scheduleCache(DataTable table, byte cacheMax, byte cacheInterval) {
        // Both zero means caching is off; if only one of them is zero, the task is still
        // scheduled.
        if (cacheMax == 0 && cacheInterval == 0) {
            LogUtil.logError("DataTableEventManager", "缓存次数，缓存间隔为0，不启动缓存");
            return;
        }
        // Masking reads the byte as unsigned, so a cacheMax of (byte)-56 becomes 200 and the range
        // is 0 to 255.
        int bound = cacheMax & 0xFF;
        table.setIndex(bound);

        String taskId = table.getInfo().getAddress().getTableId();
        CacheTask task = new CacheTask();
        task.key = taskId + ":history";
        // A negative interval falls back to 60 seconds; for example, (byte)-1 gives a 60-second
        // period, while 30 stays 30.
        task.period = cacheInterval >= 0 ? cacheInterval : 60;
        task.unit = TimeUnit.SECONDS;
        task.runnable = () -> {
            try {
                String tableID = table.getInfo().getAddress().getTableId();
                int logCount = LogUtil.logCount;
                List<DataTableDataUnit> list = table.getUnits();
                // Copies the list so the stored snapshot does not follow later changes to the
                // table's live units.
                List<DataTableDataUnit> data = new ArrayList<>(list);

                // The key is local wall-clock time in whole seconds: UTC millis plus the default
                // zone's raw offset, which excludes daylight saving, divided by 1000.
                table.addUnits((int) ((System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000),data);
            } catch (Exception e) {
                LogUtil.logError("DataTableEventManager", "定时缓存 error:" + e);
            }

        };
        FleetBroadcastScheduler.getInstance().rescheduleTask(task);
    }

    /**
     * 创建定时推包任务
     * @param seconds 间隔时间（秒）
     */
    public final void schedulePush(DataTable table,int seconds) {
        String taskId = table.getInfo().getAddress().getTableId();
        CacheTask task = new CacheTask();
        task.key = taskId;
        // The first run waits one full period, so nothing is pushed at the moment of scheduling.
        task.initialDelay = task.period = seconds;
        task.unit = TimeUnit.SECONDS;
        task.runnable = () -> {
            try {
                table.getInfo().getAddress().getTableId();
                int logCount = LogUtil.logCount;
                CountedMessage m = new DataBlockSegment(table.getInfo().getAddress(), table.getUnits(), SegmentListener.GET_DATA_TABLE_CONTENT);
                MainService.getInstance().sendSecureData(255, m.toPacket().getBytes());
            } catch (Exception e) {
                ErrorLogger.logError(e, "定时推送 error:" , "DataTableEventManager");
            }

        };
        FleetBroadcastScheduler.getInstance().rescheduleTask(task);
    }


    /**
     * 处理事件：推包、缓存
     */
    public void handleEvent(DataTable table) {
        // A ready table gets no new push or cache tasks.
        if (table.isReady()) {
            return;
        }
        CacheConfig cacheConfig = table.getInfo().getCacheConfig();
        boolean isCache = cacheConfig.getFlags().isCacheEnabled();
        boolean isPushed = cacheConfig.getFlags().isTimedPushEnabled();
        int pushFrequency = cacheConfig.getPushFrequency();
        byte cacheMax = cacheConfig.getCacheMax();
        byte cacheInterval = cacheConfig.getCacheInterval();

        if (isPushed) {
            schedulePush(table,pushFrequency);
        }
        if (isCache) {
            scheduleCache(table, cacheMax, cacheInterval);
        }

    }
}
