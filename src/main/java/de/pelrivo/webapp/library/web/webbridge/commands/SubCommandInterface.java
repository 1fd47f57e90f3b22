/*
 * Gives web bridge sub-command handlers a common base. Subclasses implement handleSubCommand,
 * which turns a command name and a parameter map into a response map, and they reach the player
 * through the handlers passed to setHandler. Static helpers build the standard status and error
 * maps, each a new HashMap, so callers can add keys freely. The convertTo helpers turn loosely
 * typed parameter values, such as numbers that arrive as Integer, Double or String, into one Java
 * type. They fall back to a default when the type is not handled or a string does not parse.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Handler;
import android.util.Log;

import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class SubCommandInterface {
    private static final String TAG = "SubCommandInterface";
    /**
     * Only setHandler assigns this here, so it stays null until setHandler runs; subclasses that
     * send messages through it need that call first.
     */
    Handler mPlayerHandler;

    GeneralHandler mGeneralHandler;

    public void setHandler(Handler playerHandler, GeneralHandler generalHandler) {
        mPlayerHandler = playerHandler;
        mGeneralHandler = generalHandler;
    }

    /**
     * A fresh map is built on every call, so one caller adding keys never changes a later
     * response.
     */
    public static HashMap<String, Object> getResponseSuccessful() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("status", "ok");
        return map;
    }

    public static HashMap<String, Object> getEmptyResponse() {
        return new HashMap<>();
    }

    /**
     * A null subCommand is written into the message as the text null rather than causing a
     * NullPointerException.
     */
    public static HashMap<String, Object> getResponseNotFound(String subCommand) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("error", "404");
        map.put("msg", "SUB COMMMAND " + (subCommand == null ? "null" : subCommand) + " +  NOT FOUND");
        return map;
    }


    public static HashMap<String, Object> getGenericErrorResponse() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("error", "404");
        map.put("msg", "error");
        return map;
    }

    public static HashMap<String, Object> getResponseMissingParameter() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("error", "400");
        map.put("msg", "MISSING PARAMETER FOR COMMAND");
        return map;
    }


    public static HashMap<String, Object> getResponseWrongParameterType() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("error", "404");
        map.put("msg", "PARAMATER HAS BAD TYPE");
        return map;
    }


    /**
     * Implementations dispatch on command and use the static helpers here for unknown names and
     * bad parameters.
     */
    public abstract Map<String, Object> handleSubCommand(String command, Map<String, Object> params);

    //Methods to convert data

    public static boolean convertToBoolean(Object entry) {
        // The one-argument form defaults to true, so an absent or unrecognised value counts as
        // true.
        return convertToBoolean(entry, true);
    }

    /**
     * Only the exact numbers 0 and 1 and the words true, false, 0 and 1 (in any letter case) are
     * recognised. For example Integer 2, Double 0.5 or the string yes fall through to
     * defaultValue, as do null and any type not listed.
     */
    public static boolean convertToBoolean(Object entry, boolean defaultValue) {
        if (entry instanceof Boolean) {
            return (Boolean) entry;
        } else if (entry instanceof Integer) {
            int value = (Integer) entry;
            if (value == 0) {
                return false;
            } else if (value == 1) {
                return true;
            }
        } else if (entry instanceof Double) {
            double value = (Double) entry;
            if (value == 0) {
                return false;
            } else if (value == 1) {
                return true;
            }
        } else if (entry instanceof String) {
            String value = String.valueOf(entry);
            if (StringUtils.equalsIgnoreCase(value, "false") || StringUtils.equalsIgnoreCase(value, "0")) {
                return false;
            } else if (StringUtils.equalsIgnoreCase(value, "true") || StringUtils.equalsIgnoreCase(value, "1")) {
                return true;
            }
        } else if (entry instanceof Long) {
            long value = (Long) entry;
            if (value == 0) {
                return false;
            } else if (value == 1) {
                return true;
            }
        }
        return defaultValue;
    }


    public static int convertToInteger(Object entry) {
        return convertToInteger(entry, 0);
    }

    /**
     * Doubles and Floats are cast, which truncates toward zero (3.9 gives 3, -3.9 gives -3).
     * Strings must parse as whole numbers, so 12.5 yields defaultValue, as do null and any type
     * not listed.
     */
    public static int convertToInteger(Object entry, int defaultValue) {
        if (entry instanceof Integer) {
            return (Integer) entry;
        } else if (entry instanceof Double) {
            return (int) ((Double) entry).doubleValue();
        } else if (entry instanceof String) {
            String value = String.valueOf(entry);
            // Parse failures are logged and swallowed, so the caller gets defaultValue instead of
            // an exception.
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
                e.printStackTrace();
            }
        } else if (entry instanceof Float) {
            return (int) ((Float) entry).floatValue();
        }
        return defaultValue;
    }

    public static float convertToFloat(Object entry) {
        return convertToFloat(entry, 0f);
    }

    /**
     * Integer and Double are narrowed to float and strings are parsed, so 2.5 gives 2.5f; other
     * types and strings that do not parse give defaultValue.
     */
    public static float convertToFloat(Object entry, float defaultValue) {
        if (entry instanceof Integer) {
            return ((Integer) entry).floatValue();
        } else if (entry instanceof Double) {
            return ((Double) entry).floatValue();
        } else if (entry instanceof String) {
            String value = String.valueOf(entry);
            try {
                return Float.parseFloat(value);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
                e.printStackTrace();
            }
        } else if (entry instanceof Float) {
            return (float) entry;
        }
        return defaultValue;
    }

    public static double convertToDouble(Object entry) {
        return convertToDouble(entry, 0);
    }

    /**
     * Float values are widened to double and can show binary rounding: 0.1f becomes about
     * 0.10000000149.
     */
    public static double convertToDouble(Object entry, double defaultValue) {
        if (entry instanceof Integer) {
            return ((Integer) entry).doubleValue();
        } else if (entry instanceof Double) {
            return ((Double) entry).doubleValue();
        } else if (entry instanceof String) {
            String value = String.valueOf(entry);
            try {
                return Double.parseDouble(value);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
                e.printStackTrace();
            }
        } else if (entry instanceof Float) {
            return ((Float) entry).floatValue();
        }
        return defaultValue;
    }

    public static long convertToLong(Object entry) {
        return convertToLong(entry, 0);
    }

    /**
     * Double and Float go through longValue, which truncates toward zero; this overload also takes
     * Long directly.
     */
    public static long convertToLong(Object entry, long defaultValue) {
        if (entry instanceof Integer) {
            return ((Integer) entry).longValue();
        } else if (entry instanceof Double) {
            return ((Double) entry).longValue();
        } else if (entry instanceof String) {
            String value = String.valueOf(entry);
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
                e.printStackTrace();
            }
        } else if (entry instanceof Float) {
            return ((Float) entry).longValue();
        } else if (entry instanceof Long) {
            return (Long) entry;
        }
        return defaultValue;
    }

    public static String convertToString(Object entry) {
        return convertToString(entry, "");
    }

    /**
     * Numbers become their String.valueOf text, so Double 2.0 gives 2.0 and Integer 7 gives 7.
     * Types not checked above use String.valueOf, and only null yields defaultValue.
     */
    public static String convertToString(Object entry, String defaultValue) {
        if (entry instanceof Integer) {
            return String.valueOf((Integer) entry);
        } else if (entry instanceof Double) {
            return String.valueOf((Double) entry);
        } else if (entry instanceof String) {
            return ((String) entry);
        } else if (entry instanceof Float) {
            return String.valueOf((Float) entry);
        } else if (entry instanceof Boolean) {
            return "";
        } else if (entry != null) {
            return String.valueOf(entry);
        } else {
            return defaultValue;
        }
    }

}
