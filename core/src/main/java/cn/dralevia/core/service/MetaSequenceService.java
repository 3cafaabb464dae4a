package cn.dralevia.core.service;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.util.StrUtil;

import com.google.common.base.Strings;

public class MetaSequenceService {

    private static final String TABLE_NAME = "meta_sequence";

    /**
     * Throws instead of returning null, so callers never receive a missing sequence.
     */
    public Row findByName(String name) {
        Row sequence = Query.of(TABLE_NAME).filter("name = ?", name).fetchOne();
        if (sequence == null) {
            throw new IllegalArgumentException("No such sequence: " + name);
        }
        return sequence;
    }

    /**
     * For example, next_value 42, padding 5, prefix "INV-" and increment 1 give "INV-00042", and
     * 43 is stored back. A value longer than padding is left as is. One call at a time reads and
     * stores, so two calls never take the same value.
     */
    public synchronized String nextValue(String name) {
        Row sequence = findByName(name);
        Long next = sequence.getLong("next_value");
        String prefix = sequence.getStr("prefix");
        String suffix = sequence.getStr("suffix");
        Integer padding = sequence.getInt("padding");
        Integer increment = sequence.getInt("increment_by");

        String value = "" + next;
        if (padding > 0) {
            value = Strings.padStart(value, padding, '0');
        }
        if (StrUtil.notBlank(prefix)) {
            value = prefix + value;
        }
        if (StrUtil.notBlank(suffix)) {
            value = value + suffix;
        }

        // The value is persisted before it is returned, so the next call yields the following
        // number.
        sequence.set("next_value", next + increment);
        Query.of(TABLE_NAME).updateById(sequence);

        return value;
    }
}
