/*
 * Holds placeholder values, global and per player, as one immutable state that is swapped whole
 * through a volatile field, so each lookup reads a single consistent refresh.
 */
package com.fenrorel.staff.placeholder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlaceholderSnapshot { private final Set<String> keys; private volatile State current=new State(Map.of(), Map.of()); public PlaceholderSnapshot(Set<String> keys){this.keys=Set.copyOf(keys);}
    public void replace(Map<String, String> global, Map<UUID, Map<String, String>> players){Map<UUID, Map<String, String>> frozen=new HashMap<>(); players.forEach((id, values)->frozen.put(id, Map.copyOf(values))); current=new State(Map.copyOf(global), Map.copyOf(frozen));}
    /**
     * Keys match case-insensitively by lowercasing, so "RANK" finds "rank". An unlisted key gives
     * null; a listed one uses the player's value, then the global value, then an empty string.
     */
    public String lookup(UUID playerId, String identifier){if(identifier==null)return null; String key=identifier.toLowerCase(Locale.ROOT); if(!keys.contains(key))return null; State state=current; if(playerId!=null){String value=state.players().getOrDefault(playerId, Map.of()).get(key); if(value!=null)return value;} return state.global().getOrDefault(key, "");}
    public void clear(){current=new State(Map.of(), Map.of());}
    private record State(Map<String, String> global, Map<UUID, Map<String, String>> players) {}
}
