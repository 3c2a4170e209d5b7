/*
 * Searches a ring of ground positions around a search center for a spot where a mob can hide from
 * a threat position. findCover samples points and drops any without ground from findGround or
 * without a navigation path. For each remaining point it tries up to four sides that have a
 * non-air block, shifts the hide point away from that block, and keeps it only if
 * occludedAllHeights finds the line to the threat blocked at feet, middle and eye height. Kept
 * points are scored, with countBlockedAngles and countEnclosedSides added when the config enables
 * them, and the highest score wins, with the point closest to the search center winning ties.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CoverFinder {
    private CoverFinder() {}

    /**
     * Returns the best-scoring hide position across all samples, or null when none qualifies,
     * which includes a maxSamples of zero or less because the loop never runs. Each sample first
     * picks its own best side, and only that local best competes for the overall result.
     */
    public static Vec3 findCover(Mob mob, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        Level lvl = mob.m_9236_();
        RandomSource rand = mob.m_217043_();

        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        int bestScore = Integer.MIN_VALUE;

        for (int i = 0; i < maxSamples; i++) {
            // Samples are spread evenly around the circle and pushed out by a random 60 to 100
            // percent of radius; with maxSamples 8 and radius 10, sample 2 sits at 90 degrees,
            // between 6 and 10 blocks from the center.
            double ang = (i / (double) maxSamples) * (Math.PI * 2.0);
            double r = radius * (0.6 + 0.4 * rand.m_188500_());
            double cx = searchCenter.f_82479_ + Math.cos(ang) * r;
            double cz = searchCenter.f_82481_ + Math.sin(ang) * r;
            // The sample starts at the search center's height, so the supporting block must lie at
            // that level or at most seven blocks below it.
            BlockPos base = BlockPos.m_274561_(cx, searchCenter.f_82480_, cz);
            BlockPos ground = findGround(lvl, base);
            if (ground == null) continue;
            Vec3 center = Vec3.m_82539_(ground);

            // Ensure path exists
            if (mob.m_21573_().m_7864_(ground, 0) == null) continue;

            // Compute primary direction from cover to threat
            double dx = threatPos.f_82479_ - center.f_82479_;
            double dz = threatPos.f_82481_ - center.f_82481_;
            // The larger horizontal offset picks the side facing the threat; for dx 5 and dz -3, x
            // wins and dx is positive, so primary is EAST, and an exact tie such as dx 4, dz 4
            // goes to the x axis.
            Direction primary = (Math.abs(dx) >= Math.abs(dz)) ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                    : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);

            // Evaluate primary and its neighbors, prefer primary
            Direction[] cands = new Direction[]{primary, primary.m_122427_(), primary.m_122428_(), primary.m_122424_()};
            int localBestScore = Integer.MIN_VALUE;
            Vec3 localBestPos = null;

            for (Direction dir : cands) {
                BlockPos front = ground.m_121945_(dir);
                // Both flags are reused in the score, so a side blocked at both heights ranks
                // above one blocked at only one.
                boolean frontSolid = !lvl.m_8055_(front).m_60795_();
                boolean frontHeadSolid = !lvl.m_8055_(front.m_7494_()).m_60795_();
                // Need a non-air block in front at foot or head height
                if (!frontSolid && !frontHeadSolid) continue;

                // Position slightly behind the wall
                double offX = dir.m_122429_() * 0.35;
                double offZ = dir.m_122431_() * 0.35;
                Vec3 hideAt = new Vec3(center.f_82479_ - offX, center.f_82480_, center.f_82481_ - offZ);

                // Must be occluded at multiple heights from the actual hide position
                if (!occludedAllHeights(mob, lvl, hideAt, threatPos)) continue;

                // Scoring for quality of cover
                int score = 0;
                // Without the optional checks a side scores 9 to 15: 9 for occlusion plus 2 each
                // for a foot block, a head block and being the primary side.
                score += 9; // baseline for occluded
                if (frontSolid) score += 2;
                if (frontHeadSolid) score += 2;
                if (dir == primary) score += 2;

                // Optional: multi-angle validation
                if (TeamConfig.COMMON.ambushMultiAngleCheck.get()) {
                    int blockedAngles = countBlockedAngles(lvl, hideAt, threatPos, mob);
                    // With all five test points blocked this adds 15, more than all fixed bonuses
                    // combined.
                    score += blockedAngles * 3; // reward robustness
                }

                // Optional: enclosure preference
                if (TeamConfig.COMMON.ambushPreferEnclosed.get()) {
                    int enclosedSides = countEnclosedSides(lvl, ground);
                    // The wall block for this side already passed the non-air test, so it always
                    // counts as one of the enclosed sides.
                    if (enclosedSides >= 3) score += 4;
                    else if (enclosedSides == 2) score += 2;
                }

                if (score > localBestScore) {
                    localBestScore = score;
                    localBestPos = hideAt;
                }
            }

            if (localBestPos != null) {
                double d = localBestPos.m_82554_(searchCenter);
                // Choose by highest score; tie-break by closeness to search center
                if (localBestScore > bestScore || (localBestScore == bestScore && d < bestDist)) {
                    bestScore = localBestScore;
                    bestDist = d;
                    best = localBestPos;
                }
            }
        }
        return best;
    }

    /**
     * Walks down from start through at most eight heights and returns the position just above the
     * first non-air block that has air on top, or null if none is found; for a start at y 70 with
     * the top block at y 67, it returns y 68.
     */
    private static BlockPos findGround(Level lvl, BlockPos start) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(start.m_123341_(), start.m_123342_(), start.m_123343_());
        int yMin = lvl.m_141937_();
        int yMax = lvl.m_151558_();
        for (int dy = 0; dy < 8; dy++) {
            int y = start.m_123342_() - dy;
            // The scan stops as soon as y reaches yMin or yMax, so positions at either bound are
            // never tested.
            if (y <= yMin || y >= yMax) break;
            pos.m_142448_(y);
            if (!lvl.m_8055_(pos).m_60795_() && lvl.m_8055_(pos.m_7494_()).m_60795_()) {
                return pos.m_7494_();
            }
        }
        return null;
    }

    private static boolean occludedAllHeights(Mob mob, Level lvl, Vec3 from, Vec3 to) {
        // The middle height is clamped to 0.6 to 1.2; a value of 1.8 from m_20206_ gives 1.0, and
        // 3.0 gives 1.6, capped at 1.2. The chain of && stops at the first ray that is not
        // blocked.
        double eye = Math.max(0.2, mob.m_20192_());
        double center = Math.max(0.6, Math.min(1.2, mob.m_20206_() * 0.5 + 0.1));
        double feet = 0.2;
        return blockedAtHeight(lvl, from, to, feet)
                && blockedAtHeight(lvl, from, to, center)
                && blockedAtHeight(lvl, from, to, eye);
    }

    private static boolean blockedAtHeight(Level lvl, Vec3 from, Vec3 to, double h) {
        // Both ends are raised by the same h, and any block hit between the raised points counts
        // as cover wherever it lies along the ray.
        Vec3 f = from.m_82520_(0, h, 0);
        Vec3 t = to.m_82520_(0, h, 0);
        // Use COLLIDER so blocks without collision don't count as cover
        BlockHitResult hit = lvl.m_45547_(new ClipContext(f, t,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                null));
        return hit.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * Counts how many of five test points, placed 3 blocks from the hide position on the bearing
     * to the threat and at 45 and 90 degrees to either side, are occluded at all three heights,
     * giving 0 to 5. The test points take the threat's y, so the height difference between threat
     * and hide spot carries into every test ray.
     */
    private static int countBlockedAngles(Level lvl, Vec3 hidePos, Vec3 threatPos, Mob mob) {
        int blockedCount = 0;
        // Test 5 angles: threat direction and ±45/90 degrees
        double[] angleOffsets = {0, Math.PI/4, -Math.PI/4, Math.PI/2, -Math.PI/2};
        double offsetDist = 3.0; // test positions 3 blocks away at each angle
        
        for (double angleOffset : angleOffsets) {
            // Calculate position along this angle
            double dx = threatPos.f_82479_ - hidePos.f_82479_;
            double dz = threatPos.f_82481_ - hidePos.f_82481_;
            double baseAngle = Math.atan2(dz, dx);
            double testAngle = baseAngle + angleOffset;
            
            Vec3 testThreatPos = new Vec3(
                hidePos.f_82479_ + Math.cos(testAngle) * offsetDist,
                threatPos.f_82480_,
                hidePos.f_82481_ + Math.sin(testAngle) * offsetDist
            );
            
            if (occludedAllHeights(mob, lvl, hidePos, testThreatPos)) {
                blockedCount++;
            }
        }
        return blockedCount;
    }

    /**
     * Counts 0 to 4 horizontal neighbours of the ground position that are non-air at foot or head
     * height, the same test findCover uses for its wall check.
     */
    private static int countEnclosedSides(Level lvl, BlockPos ground) {
        int enclosedCount = 0;
        Direction[] horizontalDirs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        
        for (Direction dir : horizontalDirs) {
            BlockPos adjacent = ground.m_121945_(dir);
            // Check if this side is blocked at foot or head height
            if (!lvl.m_8055_(adjacent).m_60795_() || !lvl.m_8055_(adjacent.m_7494_()).m_60795_()) {
                enclosedCount++;
            }
        }
        return enclosedCount;
    }
}
