package com.coloros.ocs.base.util;

import java.util.ArrayList;
import java.util.List;

public final class ObjectsUtil {

    public static final class ToStringHelper {
        private Object target;
        private List<String> entries;

        public ToStringHelper(Object obj) {
            // A null target is rejected here, because toString always reads the target's class
            // name.
            if (obj == null) {
                throw new NullPointerException("null reference");
            }
            this.target = obj;
            this.entries = new ArrayList<>();
        }

        public final ToStringHelper add(String str, Object obj) {
            List<String> list = this.entries;
            // Each entry is joined as "name=value" before normalizing, so a null value appears as
            // "null".
            list.add(TextUtil.normalize(str + "=" + obj));
            return this;
        }

        @Override // java.lang.Object
        public final String toString() {
            // With target type Foo and entries a=1 and b=2, this gives "Foo{a=1, b=2}".
            StringBuilder append = new StringBuilder(100).append(this.target.getClass().getSimpleName()).append('{');
            int size = this.entries.size();
            for (int i = 0; i < size; i++) {
                append.append(this.entries.get(i));
                // The separator goes between entries only, so no entries gives "Foo{}".
                if (i < size - 1) {
                    append.append(", ");
                }
            }
            return append.append('}').toString();
        }
    }

    public static boolean equal(Object obj, Object obj2) {
        // This is true when both are null, false when only the first is null, and otherwise defers
        // to equals.
        return obj == obj2 || (obj != null && obj.equals(obj2));
    }

    public static ToStringHelper of(Object obj) {
        return new ToStringHelper(obj);
    }
}
