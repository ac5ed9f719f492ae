interface GameConstants extends LayoutConfig {
  public static final int maxSprites = Engine.scale(250);
  
  public static final int spriteLimit = Engine.scale(60);
  
  public static final int screenHeightPx = Engine.getScreenHeight();
  
  public static final int screenWidthPx = Engine.getScreenWidth();
  
  /**
   * Rounds up to whole 16-pixel tiles plus two spare rows: a height of 320 gives 20 + 2 = 22.
   */
  public static final int tileRows = (screenHeightPx + 16 - 1) / 16 + 2;
  
  /**
   * Rounds up with four spare columns: a width of 240 gives 15 + 4 = 19.
   */
  public static final int tileColumns = (screenWidthPx + 16 - 1) / 16 + 4;
  
  public static final int textureMask = 1023;
  
  public static final int pageSize = Engine.scale(24);
  
  public static final int frameLimit = Engine.scale(30);
  
  public static final int hudY = Engine.getScreenHeight() - 20;
  
  public static final int hudCenterX = (Engine.getScreenWidth() >> 1) + 40;
  
  public static final int jumpSpeed = Engine.scale(10);
  
  public static final int jumpLift = Engine.scale(10);
  
  public static final int originX = Engine.scale(0);
  
  public static final int apexSpeedMax = Engine.scale(7);
  
  public static final int apexSpeedMin = Engine.scale(2);
  
  public static final int apexRiseSpeed = Engine.scale(2);
  
  public static final int apexFallSpeed = Engine.scale(-2);
  
  public static final int fallStartSpeed = Engine.scale(-2);
  
  /**
   * Gravity on vertical speeds: (GRAVITY << 4) * frameTime >> 10 per frame.
   */
  public static final int GRAVITY = Engine.scale(4);
  
  public static final int lightGravity = Engine.scale(2);
  
  /**
   * Above this height a fall becomes the high fall.
   */
  public static final int HIGH_AIR_DEPTH = Engine.scale(106);
  
  public static final int climbSpeed = Engine.scale(85);
  
  public static final int blastKnockSpeed = Engine.scale(200);
  
  /**
   * This is 80 in 8.8 fixed point, which is 20480, and it is not passed through Engine.scale.
   */
  public static final int fixedOffsetY = 80 << 8;
  
  public static final int scoreStep = Engine.scale(32);
  
  public static final int scoreBase = Engine.scale(100);
  
  public static final int swingLineSpeed = Engine.scale(300);
  
  public static final int maxSwingSpeed = Engine.scale(400);
  
  public static final int swingAcceleration = Engine.scale(10);
  
  public static final int ammoLimit = Engine.scale(15);
  
  public static final int throwSpeed = Engine.scale(250);
  
  public static final int ammoStep = Engine.scale(15);
  
  public static final int dialogWidth = Engine.scale(40);
  
  public static final int dialogHeight = Engine.scale(30);
  
  public static final int buttonWidth = Engine.scale(40);
  
  public static final int screenMargin = Engine.scale(40);
  
  public static final int iconSize = Engine.scale(20);
  
  /**
   * The hero's walking speed in fixed point per 1024 ms, the same as his walk on the keys.
   */
  public static final int WALK_SPEED = Engine.scale(128);
  
  public static final int SCROLL_SPEED = Engine.scale(40);
  
  /**
   * Reach of a blast, in fixed point.
   */
  public static final int NEARBY_RANGE = Engine.scale(40);
  
  public static final int MIN_SEPARATION = Engine.scale(24);
  
  /**
   * A falling crate or item bounces when it lands faster than this vertical speed.
   */
  public static final int BOUNCE_THRESHOLD = Engine.scale(12);
  
  public static final int BOUNCE_SPEED = Engine.scale(40);
  
  public static final int BOUNCE_SPREAD_X = Engine.scale(40);
  
  public static final int BOUNCE_SPREAD_Y = Engine.scale(20);
  
  public static final int HIT_LIFT_DEPTH = Engine.scale(2);
  
  public static final int ZONE_MARGIN = Engine.scale(10);
  
  /**
   * The upward speed that a dropped item pops out with.
   */
  public static final int ITEM_POP_SPEED = Engine.scale(8);
}
