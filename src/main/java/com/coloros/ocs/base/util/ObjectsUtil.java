/*
 * Builds readable object descriptions and compares references that may be null. of(target) starts
 * a helper, each add call appends a name=value entry in call order, and toString joins the entries
 * as SimpleName{a=1, b=2}.
 */
package com.coloros.ocs.base.util;

import java.util.ArrayList;
import java.util.List;

public final class ObjectsUtil {

    public static final class ToStringHelper {
        private Object target;
        private List<String> entries;

        public ToStringHelper(Object target) {
            if (target == null) {
                throw new NullPointerException("null reference");
            }
            this.target = target;
            this.entries = new ArrayList<>();
        }

        public final ToStringHelper add(String name, Object value) {
            entries.add(TextUtil.normalize(name + "=" + value));
            return this;
        }

        @Override // java.lang.Object
        public final String toString() {
            StringBuilder builder = new StringBuilder(100).append(this.target.getClass().getSimpleName()).append('{');
            int size = this.entries.size();
            for (int i = 0; i < size; i++) {
                builder.append(this.entries.get(i));
                // The separator goes only between entries, so entries x=1 and y=2 give Point{x=1,
                // y=2} with no trailing comma.
                if (i < size - 1) {
                    builder.append(", ");
                }
            }
            return builder.append('}').toString();
        }
    }

    public static boolean equal(Object a, Object b) {
        // Two nulls are equal, and a null a with a non-null b gives false without calling equals.
        return a == b || (a != null && a.equals(b));
    }

    public static ToStringHelper of(Object target) {
        return new ToStringHelper(target);
    }
}
