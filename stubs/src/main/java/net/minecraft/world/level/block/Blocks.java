// Stand-in for Minecraft's Blocks: air, stone and the mob heads the mod shows (the real game provides this class).
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block f_50016_ = new Block("air");
    public static final Block f_50069_ = new Block("stone");
    public static final Block f_50310_ = new Block("skeleton_skull");
    public static final Block f_50312_ = new Block("wither_skeleton_skull");
    public static final Block f_50314_ = new Block("zombie_head");
    public static final Block f_50318_ = new Block("creeper_head");
    public static final Block f_50320_ = new Block("dragon_head");
    public static final Block f_260630_ = new Block("piglin_head");
}
