/**
 * Fixed pixel coordinates for the levels; only groundY depends on the screen, sitting 35 pixels
 * above its bottom. spawnPoints holds 13 lists of {x, y} pairs, two to six pairs each. Every pair
 * has x 200 except in the last list, whose pairs are (280, 145), (120, 145) and the boss position
 * (360, 213). hitboxes holds four more pairs.
 */
interface LevelLayout {
  public static final int groundY = Engine.getScreenHeight() - 35;
  public static final int bossX = 360;
  public static final int bossY = 213;
  public static final int spawnBaseX = 120;
  public static final int spawnBaseY = 380;
  public static final int playerStartX = spawnBaseX;
  public static final int enemySpawnX = 225;
  public static final int exitX = 400;
  public static final int exitY = 240;
  public static final int checkpointY = 240;
  public static final int[][][] spawnPoints = {{{200, 105}, {200, 148}, {200, 191}}, {{200, 50}, {200, 80}, {200, 110}, {200, 140}, {200, 170}}, {{200, 90}, {200, 133}, {200, 176}}, {{200, 110}, {200, 140}}, {{200, 90}, {200, 133}, {200, 176}}, {{200, 50}, {200, 80}, {200, 110}, {200, 140}, {200, 170}}, {{200, 40}, {200, 80}, {200, 120}, {200, 160}, {200, 200}}, {{200, 100}, {200, 160}}, {{200, 50}, {200, 80}, {200, 110}, {200, 140}, {200, 170}}, {{200, 50}, {200, 80}, {200, 110}, {200, 140}, {200, 170}, {200, 200}}, {{200, 50}, {200, 80}, {200, 110}, {200, 140}, {200, 170}}, {{200, 50}, {200, 80}, {200, 110}, {200, 140}, {200, 170}}, {{280, 145}, {120, 145}, {bossX, bossY}}};
  public static final int[][] hitboxes = {{55, 188}, {320, 202}, {360, 130}, {370, 23}};
}
