package app.linkage;

/** Stand-in for the game's ray-trace result: the point where a ray hit a block or an entity, or none. */
public class IntPropertyRef {
    private final Vec3Source hitVec;
    Entity entityHit;

    IntPropertyRef(Vec3Source hitVec) {
        this.hitVec = hitVec;
    }

    public boolean isHit() {
        return hitVec != null;
    }

    public Vec3Source getHitVec() {
        return hitVec;
    }

    public void setEntityHit(Entity entity) {
        entityHit = entity;
    }
}
