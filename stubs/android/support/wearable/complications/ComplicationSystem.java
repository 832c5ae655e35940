// Part of the stand-in for the Wear support library's complication system (not served by any
// registry): it keeps, in this process, which provider fills which slot of which watch face, and
// hands provider data to the watch face engines that show it.
package android.support.wearable.complications;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ComplicationSystem {
    /** A watch face slot, as seen by the system. */
    public interface Slot {
        ComponentName getWatchFace();
        void deliver(int slotId, ComplicationData data);
    }

    /** Slot id -> provider component ("system:<id>" for system providers), per watch face. */
    private static final Map<String, String> sProviders = new HashMap<>();
    private static final List<Slot> sSlots = new ArrayList<>();

    private ComplicationSystem() {}

    static String key(ComponentName watchFace, int slotId) {
        return watchFace.flattenToString() + "#" + slotId;
    }

    public static synchronized void setProvider(ComponentName watchFace, int slotId,
            String provider) {
        sProviders.put(key(watchFace, slotId), provider);
    }

    public static synchronized String getProvider(ComponentName watchFace, int slotId) {
        return sProviders.get(key(watchFace, slotId));
    }

    public static synchronized void register(Slot slot) {
        if (!sSlots.contains(slot)) {
            sSlots.add(slot);
        }
    }

    public static synchronized void unregister(Slot slot) {
        sSlots.remove(slot);
    }

    /** Sends data from a provider to every watch face slot that the provider fills. */
    static void publish(ComponentName provider, int complicationId, ComplicationData data) {
        List<Slot> slots;
        synchronized (ComplicationSystem.class) {
            slots = new ArrayList<>(sSlots);
        }
        String name = provider.flattenToString();
        for (Slot slot : slots) {
            if (name.equals(getProvider(slot.getWatchFace(), complicationId))) {
                slot.deliver(complicationId, data);
            }
        }
    }
}
