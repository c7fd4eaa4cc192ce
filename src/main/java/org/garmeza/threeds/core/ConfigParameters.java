package org.garmeza.threeds.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garmeza.threeds.core.exceptions.InvalidInputException;

/**
 * Class that holds all configurations used by the 3DS2 SDK.<br>
 **/
public class ConfigParameters {

    static final String DEFAULT_GROUP_KEY = "default";

    /**
     * The outer key is the lowercased group name and the inner key is the lowercased parameter
     * name. The default group is created in the constructor and removeParam never removes it.
     */
    Map<String, Map<String, String>> parameters = new HashMap<>();

    private Map<String, DirectoryServer> directoryServers = new HashMap<>();

    public ConfigParameters() {
        this.parameters.put(DEFAULT_GROUP_KEY, new HashMap<String, String>());
    }

    /**
     * Adds a configuration parameter under an optional group
     * @param group Can be one of <b>null</b>, a non empty string (the target group)
     * @param paramName The name of the parameter to add
     * @param paramValue The value of the parameter to add
     */
    public void addParam(String group, String paramName, String paramValue) {
        if (paramName == null) {
            throw new InvalidInputException("The 'paramName' argument can not be null!");
        } else if (paramValue == null) {
            throw new InvalidInputException("The 'paramValue' argument can not be null!");
        }
        // A null group means the default group, and an empty string is its own group. Names are
        // lowercased, so "Foo" and "FOO" refer to the same entry.
        String groupName = group == null ? DEFAULT_GROUP_KEY : group.toLowerCase();
        String name = paramName.toLowerCase();

        // An existing name in the same group throws instead of being overwritten, so a value can
        // only be changed by removing it first.
        if (parameters.containsKey(groupName)) {
            if (parameters.get(groupName).containsKey(name)) {
                throw new InvalidInputException(String.format("Parameter '%s' is already specified in group '%s'", name, groupName));
            } else {
                parameters.get(groupName).put(name, paramValue);
            }
        } else {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put(name, paramValue);
            parameters.put(groupName, paramMap);
        }
    }

    /**
     * Retrieves the configuration parameter using the their qualified name.
     * @param group the name of the parameter group.
     * @param paramName thee parameter name.
     * @return a string, if the parameter is found or null if not found.
     */
    public String getParamValue(String group, String paramName) {
        if (paramName == null) {
            throw new InvalidInputException("The 'paramName' argument can not be null!");
        }
        String groupName = group == null ? DEFAULT_GROUP_KEY : group.toLowerCase();
        String name = paramName.toLowerCase();
        if (parameters.containsKey(groupName)) {
            // This also returns null when the group exists but has no such name.
            return parameters.get(groupName).get(name);
        } else {
            return null;
        }
    }

    /**
     * Removes a configuration parameter using their group and name.
     * @param group  the name of the parameter group.
     * @param paramName thee parameter name.
     * @return null, if the parameter is not found or the parameter value if the parameter is found.
     */
    public String removeParam(String group, String paramName) {
        if (paramName == null) {
            throw new InvalidInputException("The 'paramName' argument can not be null!");
        }
        String groupName = group == null ? DEFAULT_GROUP_KEY : group.toLowerCase();
        String name = paramName.toLowerCase();
        if (parameters.containsKey(groupName)) {
            Map<String, String> paramMap = parameters.get(groupName);
            // The containsKey check means group cleanup only runs after an actual removal. A
            // custom group that becomes empty is dropped from the map.
            if (paramMap.containsKey(name)) {
                String value = paramMap.remove(name);
                // Delete the empty custom group which does not have any more parameters associated
                if (!DEFAULT_GROUP_KEY.equals(groupName) && paramMap.isEmpty()) {
                    parameters.remove(groupName);
                }
                return value;
            }
        }
        return null;
    }

    public void addDirectoryServer(DirectoryServer directoryServer) {
        // Servers are keyed by getId(), so a later server with the same id replaces the earlier
        // one.
        directoryServers.put(directoryServer.getId(), directoryServer);
    }

    public void addDirectoryServers(List<DirectoryServer> directoryServers) {
        for(DirectoryServer directoryServer: directoryServers) {
            addDirectoryServer(directoryServer);
        }
    }

    /**
     * This returns the live map, so any change the caller makes affects this configuration.
     */
    public Map<String, DirectoryServer> getDirectoryServers() {
        return directoryServers;
    }

}
