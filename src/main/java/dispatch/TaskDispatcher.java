package dispatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.ixrotro.SocketCanPort;
import app.packet2.PacketEncoder;
import app.packet2.PlainPacketBuilder;
import app.packet3.DataTablePack;
import app.packet3.FrameData;
import app.packet3.PacketData;
import command.CommandEntry;

import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Sends the queued packs of one fleet table one request at a time: each PacketData of a pack
 * goes out as CommandEntries on the pack's port (raw CAN frames for SocketCanPort, the serial
 * CAN adapter's frames otherwise), and the next request waits until the reply reports onSuccess
 * or onFailure through listener, or until message 0xFFFF00 on handler ends the wait. A pack whose
 * requests are all done goes to the owner's onFinished.
 */
public class TaskDispatcher {
    public interface Owner {
        /** failed when a request was refused (its reply in response) or timed out (null). */
        default void onFinished(DataTablePack pack, boolean failed, byte[] response) {
        }
    }

    public interface Listener {
        void onSuccess();

        void onFailure(byte[] response);
    }

    /** The wait, in ms, for the reply to the last frame of a request. */
    public static final int TIMEOUT = 1000;

    public final Owner owner;
    public final PriorityBlockingQueue<DataTablePack> queue = new PriorityBlockingQueue<>();
    public final Semaphore answered = new Semaphore(0);
    public volatile FrameData currentBlock;
    public volatile DataTablePack currentPack;
    volatile boolean failed;
    volatile byte[] failure;
    public Listener listener = new Listener() {
        @Override
        public void onSuccess() {
            answered.release();
        }

        @Override
        public void onFailure(byte[] response) {
            failure = response;
            failed = true;
            answered.release();
        }
    };
    public Handler handler;

    public TaskDispatcher(Owner owner) {
        this.owner = owner;
        HandlerThread thread = new HandlerThread("FleetDispatch");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0xFFFF00 && listener != null) {
                    listener.onFailure(null);
                }
            }
        };
        Thread worker = new Thread(this::sendAll, "FleetDispatchSend");
        worker.setDaemon(true);
        worker.start();
    }

    public void enqueue(DataTablePack pack) {
        if (pack != null && pack.sendPort != null && pack.packetDataList != null) {
            queue.offer(pack);
        }
    }

    private void sendAll() {
        try {
            while (true) {
                DataTablePack pack = queue.take();
                Mapper mapper = pack.sendPort instanceof SocketCanPort ? new PlainPacketBuilder() : new PacketEncoder();
                currentPack = pack;
                failed = false;
                failure = null;
                for (PacketData packetData : pack.packetDataList) {
                    List<FrameData> frames = packetData.frames;
                    if (frames == null || frames.isEmpty()) {
                        continue;
                    }
                    answered.drainPermits();
                    currentBlock = frames.get(0);
                    handler.sendEmptyMessageDelayed(0xFFFF00, TIMEOUT * 2);
                    for (int index = 0; index < frames.size(); index++) {
                        CommandEntry entry = mapper.convert(frames.get(index));
                        entry.timeout = index == frames.size() - 1 ? TIMEOUT : 1;
                        pack.sendPort.enqueue(entry);
                    }
                    answered.acquire();
                }
                owner.onFinished(pack, failed, failure);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
