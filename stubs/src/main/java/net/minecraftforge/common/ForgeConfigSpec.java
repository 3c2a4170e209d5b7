// Stand-in for Forge's ForgeConfigSpec: typed config values backed by a night-config toml file, corrected on load.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    /** Binds the spec to a loaded file: values missing, of a wrong type or out of range are reset and saved. */
    public void setConfig(CommentedFileConfig config) {
        this.config = config;
        boolean changed = false;
        for (ConfigValue<?> v : values) {
            if (!v.valid.test(config.get(v.path))) {
                config.set(v.path, v.def);
                changed = true;
            }
            if (v.comment != null && !v.comment.equals(config.getComment(v.path))) {
                config.setComment(v.path, v.comment);
                changed = true;
            }
            v.read(config.get(v.path));
        }
        if (changed) config.save();
    }

    public void save() {
        if (config == null) throw new IllegalStateException("Config not loaded yet");
        config.save();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /**
         * A pending comment stays for the next defined value instead of becoming the section's
         * comment as it does in Forge.
         */
        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T def) {
            return add(new ConfigValue<>(def, v -> def.getClass().isInstance(v)), name, null);
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(def), name, null);
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(def, v -> v instanceof Integer i && i >= min && i <= max), name, min + " ~ " + max);
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(def, v -> v instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max),
                    name, min + " ~ " + max);
        }

        private <V extends ConfigValue<?>> V add(V value, String name, String range) {
            value.path = new ArrayList<>(path);
            value.path.add(name);
            value.comment = range == null ? comment : (comment == null ? "" : comment + "\n") + "Range: " + range;
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> {
        final T def;
        final Predicate<Object> valid;
        List<String> path;
        String comment;
        ForgeConfigSpec spec;
        private T value;

        ConfigValue(T def, Predicate<Object> valid) {
            this.def = def;
            this.valid = valid;
            this.value = def;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        void read(Object raw) {
            value = convert(raw);
        }

        /**
         * Before setConfig this returns the default, whereas Forge throws an IllegalStateException
         * when a value is read before its config is loaded.
         */
        public T get() {
            return value;
        }

        public void set(T newValue) {
            value = newValue;
            if (spec.config != null) spec.config.set(path, newValue);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) {
            super(def, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int def, Predicate<Object> valid) {
            super(def, valid);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double def, Predicate<Object> valid) {
            super(def, valid);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }
}
