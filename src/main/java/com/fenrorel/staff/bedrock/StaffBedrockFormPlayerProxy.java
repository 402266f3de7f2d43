/*
 * Wraps a Bukkit Player in a JDK dynamic proxy that implements an interface known only at runtime
 * as a Class object, so form code can call back into the player through that interface. create
 * checks the arguments, picks a class loader and attaches a Handler. From then on every call on
 * the proxy goes through Handler.invoke. It matches the method by name to a Player call, and
 * throws for any name it does not handle.
 */
package com.fenrorel.staff.bedrock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

import org.bukkit.entity.Player;

final class StaffBedrockFormPlayerProxy {
    private StaffBedrockFormPlayerProxy() {
    }

    static Object create(Class<?> formPlayerClass, Player player) {
        Objects.requireNonNull(formPlayerClass, "formPlayerClass");
        Objects.requireNonNull(player, "player");
        if (!formPlayerClass.isInterface()) {
            throw new IllegalArgumentException("BedrockGUI FormPlayer must be an interface");
        }
        // The interface's own loader is used so the proxy class can see the interface; a null
        // loader means the bootstrap loader, so this class's loader is used instead.
        ClassLoader loader = formPlayerClass.getClassLoader();
        if (loader == null) {
            loader = StaffBedrockFormPlayerProxy.class.getClassLoader();
        }
        return Proxy.newProxyInstance(
                loader,
                new Class<?>[]{formPlayerClass},
                new Handler(player)
        );
    }

    private static final class Handler implements InvocationHandler {
        private final Player player;

        private Handler(Player player) {
            this.player = player;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Object's methods also reach the handler and are answered by proxy identity, so two
            // proxies over the same player are never equal.
            if (method.getDeclaringClass() == Object.class) {
                return switch (name) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "StaffBedrockFormPlayer[" + player.getUniqueId() + "]";
                    default -> throw new UnsupportedOperationException("Unsupported Object method: " + name);
                };
            }
            // Methods are matched by name only, not by full signature, so any overload with one of
            // these names lands here; the String-taking cases are checked before casting.
            return switch (name) {
                case "getUniqueId" -> player.getUniqueId();
                case "getName" -> player.getName();
                case "sendMessage" -> {
                    requireStringArgument(method, args);
                    player.sendMessage((String) args[0]);
                    yield null;
                }
                // The text goes to Player.chat as though the player typed it, and true is returned
                // whatever the outcome.
                case "executeAction" -> {
                    requireStringArgument(method, args);
                    player.chat((String) args[0]);
                    yield true;
                }
                case "hasPermission" -> {
                    requireStringArgument(method, args);
                    yield player.hasPermission((String) args[0]);
                }
                default -> throw new UnsupportedOperationException(
                        "Unsupported BedrockGUI FormPlayer method: " + method);
            };
        }

        /**
         * Fails unless exactly one String was passed; the proxy receives a null args array for a
         * method with no parameters.
         */
        private static void requireStringArgument(Method method, Object[] args) {
            if (args == null || args.length != 1 || !(args[0] instanceof String)) {
                throw new IllegalArgumentException("Unexpected FormPlayer signature: " + method);
            }
        }
    }
}
