// Stand-in for the host platform: the entities and columns of an analysis data set.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {

    private final List<EntryEntity> entryEntities = new ArrayList<>();

    private final List<Field> columns = new ArrayList<>();

    public void addEntryEntity(EntryEntity entity) {
        entryEntities.add(entity);
    }

    public void addColumn(Field field) {
        columns.add(field);
    }

    @Override
    public String toString() {
        return "entities " + entryEntities + ", columns " + columns;
    }
}
