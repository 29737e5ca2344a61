package pelrotia.mtkviewpoint;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;
import se.krka.kahlua.vm.UpValue;

import viewpoint.core.Frame;
import viewpoint.render.SceneData;

/**
 * What the tests need of the host: MTK's Lua data, Viewpoint's frame and the game's console.
 */
final class Host {
    static final Prototype TRACKER = new Prototype(2, "id", "list", "table", "remove");

    private Host() {}

    static KahluaTable table(Object... keysAndValues) {
        KahluaTable table = new KahluaTable();
        for (int i = 0; i < keysAndValues.length; i += 2) table.rawset(keysAndValues[i], keysAndValues[i + 1]);
        return table;
    }

    /**
     * MTK's closure that holds the id-to-projectile table as its one upvalue.
     */
    static LuaClosure tracker(Object byId) {
        return new LuaClosure(TRACKER, new UpValue(byId));
    }

    /**
     * A projectile from the world origin along +X at height 0, that has gone travel of its distance.
     */
    static KahluaTable line(double distance, double travel) {
        return table("distance", distance, "currentDistance", travel, "startX", 0, "startY", 0, "startHeight", 0,
                "endX", distance, "endY", 0, "endHeight", 0);
    }

    static Frame frame(SceneData scene) {
        Frame frame = new Frame();
        frame.scene = scene;
        return frame;
    }

    static String stdout(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try { action.run(); }
        finally { System.setOut(console); }
        return out.toString();
    }
}
