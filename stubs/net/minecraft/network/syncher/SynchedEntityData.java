// Stand-in for Minecraft's SynchedEntityData: an entity's synced fields, defined once per entity and read/written by accessor.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    // Number of ids handed out per entity class (each class continues after its superclasses' ids).
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Entity entity, Map<Integer, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        Integer count = ID_COUNTS.get(owner);
        if (count != null) {
            id = count;
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer inherited = ID_COUNTS.get(c);
                if (inherited != null) {
                    id = inherited;
                    break;
                }
            }
        }
        // Ids are not capped here. Minecraft's SynchedEntityData throws once an id passes 254.
        ID_COUNTS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Data id " + accessor.id() + " is not defined for " + entity.getClass().getSimpleName());
        }
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Data id " + accessor.id() + " is not defined for " + entity.getClass().getSimpleName());
        }
        // Only stores the value. Minecraft's SynchedEntityData also marks a changed value dirty
        // and calls the entity's onSyncedDataUpdated.
        values.put(accessor.id(), value);
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate data id " + accessor.id() + " for " + entity.getClass().getSimpleName());
            }
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            // Ids that were never defined are not checked here. Minecraft's builder throws if any
            // id in the range was left undefined.
            return new SynchedEntityData(entity, values);
        }
    }
}
