// Stand-in for the Paper API (org.bukkit.configuration.InvalidConfigurationException), for building and running DratariaStaff here; not the real server.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException() { super(); }
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
