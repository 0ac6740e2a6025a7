/*
 * Stand-in for the Godot engine's signal description: a name and its parameter types. Two infos
 * with the same name are equal, so a plug-in's signal set holds each name once.
 */
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() {
        return name;
    }

    public Class<?>[] getParamTypes() {
        return paramTypes;
    }

    @Override public boolean equals(Object other) {
        return other instanceof SignalInfo && ((SignalInfo) other).name.equals(name);
    }

    @Override public int hashCode() {
        return name.hashCode();
    }
}
