package de.alsazo.baugruppe.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Counts clusters of similar mobs near the player and renders floating numbers over them.
 * Mobs of the same type that stand close together are grouped (flood fill), each group of
 * two or more gets one label. Labels are 3D billboards via Gizmos, drawn above each
 * cluster's top; the counting runs on the client tick (every 5th tick) and the rendering
 * only reads the cached result. Follows the mobCounter config toggle.
 */
public final class MobCounter
{
    private static final double RADIUS = 48.0;   // search range around the player
    private static final double LINK = 1.6;      // mobs closer than this count as the same cluster
    private static final int MAX_MOBS = 2048;
    private static final int COLOR = 0xFFFFD866; // light gold

    private record Label(Entity anchor, double lift, String text) {}

    /**
     * Written on the client tick and read on the render thread. Each write publishes a fresh
     * List.copyOf, so readers never see a half-built list.
     */
    private static volatile List<Label> labels = List.of();
    private static boolean registered;
    private static int ticks;

    private MobCounter() {}

    public static synchronized void register()
    {
        // A second registration would add duplicate handlers and draw every label twice.
        if (registered)
        {
            return;
        }

        registered = true;

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (++ticks % 5 != 0)
            {
                return; // recount only every 5th tick
            }
            labels = compute(client);
        });

        LevelRenderEvents.BEFORE_GIZMOS.register(context -> {
            List<Label> snapshot = labels;

            // Also checked here so that turning the toggle off hides labels at once, instead of
            // after the next recount up to 5 ticks later.
            if (snapshot.isEmpty() || !enabled())
            {
                return;
            }

            // Try-with-resources closes the per-frame collection even if drawing a label throws.
            try (Gizmos.TemporaryCollection gizmos = context.levelRenderer().collectPerFrameRenderThreadGizmos())
            {
                for (Label label : snapshot)
                {
                    if (label.anchor().isRemoved())
                    {
                        continue; // mob was removed after the last recount
                    }

                    Vec3 pos = label.anchor().position().add(0.0, label.lift(), 0.0);

                    Gizmos.billboardText(label.text(), pos, TextGizmo.Style.forColorAndCentered(COLOR));
                }
            }
        });
    }

    private static boolean enabled()
    {
        BaugruppeClient instance = BaugruppeClient.INSTANCE;
        return instance != null
             && instance.config != null
             && instance.config.mobCounter;
    }

    /** Group all mobs in range by type, flood-fill each type's spatial graph, one label per bigger group. */
    private static List<Label> compute(Minecraft client)
    {
        if (!enabled() || client.level == null || client.player == null)
        {
            return List.of();
        }

        Map<EntityType<?>, List<Entity>> byType = new HashMap<>();
        int count = 0;

        for (Entity entity : client.level.entitiesForRendering())
        {
            if (!(entity instanceof Mob) || !entity.isAlive())
            {
                continue;
            }

            // Squared comparison avoids a square root. 48 squared is 2304.
            if (entity.distanceToSqr(client.player) > RADIUS * RADIUS)
            {
                continue;
            }

            byType.computeIfAbsent(entity.getType(), t -> new ArrayList<>()).add(entity);

            // Once 2048 mobs are collected, the rest are ignored and the counts come only from the
            // collected ones.
            if (++count >= MAX_MOBS)
            {
                break; // cap on the number of mobs scanned
            }
        }

        List<Label> result = new ArrayList<>();

        for (List<Entity> group : byType.values())
        {
            if (group.size() < 2)
            {
                continue; // a single mob is no group
            }

            for (List<Entity> cluster : clusters(group))
            {
                if (cluster.size() < 2)
                {
                    continue;
                }

                // Anchor: the mob closest to the cluster center (so the number floats over the group).
                double cx = 0;
                double cz = 0;
                double topY = Double.NEGATIVE_INFINITY;

                for (Entity mob : cluster)
                {
                    cx += mob.getX();
                    cz += mob.getZ();
                    topY = Math.max(topY, mob.getY() + mob.getBbHeight());
                }

                cx /= cluster.size();
                cz /= cluster.size();

                Entity anchor = cluster.getFirst();
                double best = Double.MAX_VALUE;

                for (Entity mob : cluster)
                {
                    double d = (mob.getX() - cx) * (mob.getX() - cx) + (mob.getZ() - cz) * (mob.getZ() - cz);

                    // The strict comparison keeps the earlier mob on ties. Distance is horizontal
                    // only, because height is handled by the lift.
                    if (d < best)
                    {
                        best = d;
                        anchor = mob;
                    }
                }

                String name = anchor.getType().getDescription().getString();

                // The lift is measured from the anchor's feet, so the label follows the anchor as
                // it moves. With the anchor at y = 64 and the highest top at 66.95, the lift is
                // 3.85, which puts the text 0.9 above the top.
                result.add(new Label(anchor, topY - anchor.getY() + 0.9, Lang.t("baugruppe.mobcounter.label", cluster.size(), name)));
            }
        }

        return List.copyOf(result);
    }

    /** Flood fill over the mobs-are-close graph (spatial hashing with the link radius as cell size). */
    private static List<List<Entity>> clusters(List<Entity> mobs)
    {
        Map<Long, List<Integer>> grid = new HashMap<>();

        for (int i = 0; i < mobs.size(); i++)
        {
            grid.computeIfAbsent(cell(mobs.get(i).position()), k -> new ArrayList<>()).add(i);
        }

        boolean[] visited = new boolean[mobs.size()];
        List<List<Entity>> clusters = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();

        for (int seed = 0; seed < mobs.size(); seed++)
        {
            if (visited[seed])
            {
                continue;
            }

            List<Entity> cluster = new ArrayList<>();
            visited[seed] = true;
            queue.add(seed);

            while (!queue.isEmpty())
            {
                Entity mob = mobs.get(queue.poll());

                cluster.add(mob);

                // The cell size equals LINK, so any mob within LINK lies in this cell or one of
                // the 26 around it. For example, x = 3.3 gives floor(3.3 / 1.6) = 2.
                Vec3 pos = mob.position();
                int gx = (int) Math.floor(pos.x / LINK);
                int gy = (int) Math.floor(pos.y / LINK);
                int gz = (int) Math.floor(pos.z / LINK);

                for (int dx = -1; dx <= 1; dx++)
                {
                    for (int dy = -1; dy <= 1; dy++)
                    {
                        for (int dz = -1; dz <= 1; dz++)
                        {
                            List<Integer> neighbours = grid.get(key(gx + dx, gy + dy, gz + dz));

                            if (neighbours == null)
                            {
                                continue;
                            }

                            for (int other : neighbours)
                            {
                                if (!visited[other] && mobs.get(other).position().distanceToSqr(pos) <= LINK * LINK)
                                {
                                    // Marking on enqueue rather than on poll queues each mob at
                                    // most once, so every mob lands in exactly one cluster.
                                    visited[other] = true;
                                    queue.add(other);
                                }
                            }
                        }
                    }
                }
            }

            clusters.add(cluster);
        }

        return clusters;
    }

    private static long cell(Vec3 pos)
    {
        return key((int) Math.floor(pos.x / LINK), (int) Math.floor(pos.y / LINK), (int) Math.floor(pos.z / LINK));
    }

    private static long key(int x, int y, int z)
    {
        // Packs three cell coordinates into 21 bits each (x in bits 42 to 62, y in 21 to 41, z in
        // 0 to 20). Negative values keep their low 21 bits, so cell -1 becomes 0x1FFFFF. Cells
        // that differ by a multiple of 2^21 share a key, which only adds candidates that the
        // distance test in clusters drops.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (long) (z & 0x1FFFFF);
    }
}
