// Stand-in for Minecraft's Direction: the six block faces with names, opposites, axes and unit normals.
package net.minecraft.core;

public enum Direction {
    DOWN("down", Axis.Y, 0, -1, 0),
    UP("up", Axis.Y, 0, 1, 0),
    NORTH("north", Axis.Z, 0, 0, -1),
    SOUTH("south", Axis.Z, 0, 0, 1),
    WEST("west", Axis.X, -1, 0, 0),
    EAST("east", Axis.X, 1, 0, 0);

    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(String name, Axis axis, int x, int y, int z) {
        this.name = name;
        this.axis = axis;
        this.normal = new Vec3i(x, y, z);
    }

    public String getName() {
        return name;
    }

    /** The direction with this exact lower-case name, or null. */
    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction direction : values()) {
            if (direction.name.equals(name)) return direction;
        }
        return null;
    }

    /** The horizontal direction an entity with this yaw faces (0 = south, 90 = west, 180 = north, 270 = east). */
    public static Direction fromYRot(double yRot) {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Axis getAxis() {
        return axis;
    }

    public Vec3i getNormal() {
        return normal;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis {
        X("x"),
        Y("y"),
        Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
