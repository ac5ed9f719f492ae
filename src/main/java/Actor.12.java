final class Actor implements ScreenBounds, GameConstants, LevelLayout {

    int state = 0;
    Actor next;
    private Actor owner;
    private Actor carrier;
    int id; // unique actor id
    boolean dead = false;
    boolean hidden = false;
    boolean hidden2 = false;
    int depth = 0;

    int kind;
    int posX;
    int posY;
    private int animOffset;
    private boolean active;
    int[] stats;
    // animation/sprite
    public Animation sprite;
    private int spriteId = -1;
    int level = 0;
    private static boolean hasSelection;
    private static boolean debugMode = false;
    private static boolean soundOn;
    static boolean alarm;
    static int checkpointX;
    private static int[][] frameTable;

    private static int frictionX;
    boolean activated = false;
    private ObjectList children;
    private int cursor;
    private int[] Bounds2;
    private static ObjectList emptyCache;
    private int columnIndex;
    private int columnCount;

    /**
     * Sets up every listed actor of kind 2 or 39 as an owner of a child list,
     * filling it with the number of new actors each row entry requests.
     */
    static void buildChildren() {
        for (int i = 0; i < emptyCache.size; i++) {
            ObjectList aRow = (ObjectList) emptyCache.items[i];
            Actor actor;
            if ((actor = Actor.findActor((Integer) aRow.items[0])) != null
                    && (actor.kind == 2 || actor.kind == 39)) {
                // Starts inverted, with the first two fields at MAX_VALUE and the last two at
                // MIN_VALUE, so the box holds no point yet.
                actor.Bounds2 = new int[]{
                    Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE};

                actor.activated = true;
                actor.cursor = 0;
                actor.columnIndex = 0;
                actor.columnCount = 0;
                actor.dead = true;
                actor.children = new ObjectList();

                for (int j = 1; j < aRow.size; j++) {
                    int columns;
                    // high 16 bits: actor id, low 16 bits: number of children to create
                    Actor colActor = Actor.findActor(
                            (columns = (Integer) aRow.items[j]) >> 16);
                    colActor.carrier = actor;
                    int len = columns & 0xFFFF;
                    for (int k = 0; k < len; k++) {
                        ObjectList aList = actor.children;
                        // The child's level is its index in the owner's list, counting on across
                        // all rows, so three rows of 2 give levels 0 to 5.
                        int level = aList.size;
                        Actor actorB = actor;
                        Actor t;
                        (t = new Actor()).kind = -12;
                        t.spriteId = actorB.spriteId;
                        t.level = level;
                        t.animOffset = 10;
                        t.dead = false;
                        t.hidden = false;
                        t.id = (GameState.nextId++);
                        t.state = -1;
                        t.stats = new int[6];
                        // Keeps the owner's position at the time the child is created.
                        t.stats[4] = actorB.posX;
                        t.stats[5] = actorB.posY;
                        if (t != null) {
                            actor.children.add((Actor) t);
                        }
                    }
                }
            }
        }
    }

    private Actor getNode(int index) {
        return (Actor) children.items[index];
    }

    private boolean isFinished2() {
        return cursor >= children.size;
    }

    /**
     * Places up to value80 children from the cursor, stopping early when the list runs out. The
     * cursor persists between calls, so each child is placed once.
     */
    final void addLayer(int value80, int Y, int x, int paralax) {
        if (isFinished2()) {
            return; // no more
        }
        for (int col = 0; col < value80; col++) {
            Actor actor = getNode(cursor);
            actor.stats[0] = cursor;
            Actor actor2 = actor;
            int y = x;
            int x2 = Y;
            int x3 = paralax;
            // Example: Y=100, x=40, paralax=-5 gives posX 100, posY 35 and depth 0, since negative
            // parallax is clamped.
            actor2.posX = x2;
            actor2.posY = y + x3;
            actor.depth = x3 > 0 ? x3 : 0;
            actor.stats[1] = 0;
            actor.stats[2] = 0;
            actor.stats[3] = 0;
            actor.launch(-20, 20, 25, frictionX);

            // The sprite is created only once and reused on later placements.
            if (actor.sprite == null) {
                actor.createSprite();
            }
            actor.setState(0);
            Actor.registerActor(actor, 0);
            cursor++;
            if (isFinished2()) {
                return; // no more
            }
        }
    }
}
