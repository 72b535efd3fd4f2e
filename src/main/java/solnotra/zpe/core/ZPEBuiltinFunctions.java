/*
 * Runs a script's call of a built-in function by name. call looks up the name's arity, rejects
 * unknown names and wrong argument counts with a ZPERuntimeException, then runs the matching case.
 * Printing and reading go through the environment's getOut and readLine. The private helpers check
 * argument types and copy lists, so list_sort and list_reverse return new lists, while
 * list_add_element and map_put change the collection they are given and return it.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENull;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The functions every script can call by name.
 */
final class ZPEBuiltinFunctions {
    /**
     * How many arguments each function takes.
     */
    private static final Map<String, Integer> ARITY = Map.ofEntries(
            Map.entry("print", 1), Map.entry("input", 1), Map.entry("value", 1), Map.entry("count", 1),
            Map.entry("floor", 1), Map.entry("list_add_element", 2), Map.entry("list_sort", 2),
            Map.entry("list_reverse", 1), Map.entry("map_get", 2), Map.entry("map_put", 3),
            Map.entry("map_create_ordered", 0), Map.entry("integer_to_character", 1),
            Map.entry("string_get_length", 1), Map.entry("string_to_lowercase", 1),
            Map.entry("file_get_contents", 1), Map.entry("throw_error", 1));

    private ZPEBuiltinFunctions() {
    }

    static ZPEType call(ZPERuntimeEnvironment environment, String name, ZPEType[] args) {
        // A name that is missing from ARITY never reaches the switch, so the switch's default only
        // ever handles throw_error.
        Integer arity = ARITY.get(name);
        if (arity == null) {
            throw new ZPERuntimeException("There is no function called " + name + ".");
        }
        if (args.length != arity) {
            // For example, list_sort with one argument gives "list_sort takes 2 arguments."; the s
            // is dropped only for an arity of 1, so a wrong call of map_create_ordered reads
            // "takes 0 arguments."
            throw new ZPERuntimeException(name + " takes " + arity + " argument" + (arity == 1 ? "" : "s") + ".");
        }
        switch (name) {
            case "print":
                environment.getOut().println(args[0]);
                return ZPE.UNDEFINED;
            case "input": {
                environment.getOut().print(args[0]);
                // The prompt is flushed before reading so that it shows while the script waits for
                // the line.
                environment.getOut().flush();
                String line = environment.readLine();
                // A null line, as at the end of input, becomes ZPENull rather than an empty
                // string.
                return line == null ? ZPENull.getInstance() : new ZPEString(line);
            }
            case "value":
                return value(args[0]);
            case "count":
                if (args[0] instanceof ZPEMap) {
                    return new ZPENumber(((ZPEMap) args[0]).size());
                }
                // A map or a list counts its entries; any other value counts the characters of its
                // toString text.
                return new ZPENumber(args[0] instanceof ZPEList ? ((ZPEList) args[0]).size() : args[0].toString().length());
            case "floor":
                // The result is whole: 2.7 gives 2 and -2.1 gives -3, because Math.floor rounds
                // down before the cast to long.
                return new ZPENumber((long) Math.floor(ZPENode.number(args[0], name).doubleValue()));
            case "list_add_element":
                list(args[0], name).add(args[1]);
                return args[0];
            case "list_sort": {
                List<ZPEType> items = items(list(args[0], name));
                // The copy is sorted in ascending order by ZPENode.Binary.compare; a false second
                // argument reverses it, which gives descending order.
                items.sort(ZPENode.Binary::compare);
                if (!ZPEHelperFunctions.ToBoolean(args[1])) {
                    Collections.reverse(items);
                }
                return toList(items);
            }
            case "list_reverse": {
                List<ZPEType> items = items(list(args[0], name));
                Collections.reverse(items);
                return toList(items);
            }
            case "map_get":
                return ZPENode.value(map(args[0], name).get(args[1]));
            case "map_put":
                map(args[0], name).put(args[1], args[2]);
                return args[0];
            case "map_create_ordered":
                return new ZPEMap();
            case "integer_to_character":
                // The number is taken as a Unicode code point, so 65 gives "A"; Character.toString
                // throws IllegalArgumentException for a value outside the code point range.
                return new ZPEString(Character.toString(ZPENode.number(args[0], name).intValue()));
            case "string_get_length":
                return new ZPENumber(args[0].toString().length());
            case "string_to_lowercase":
                // toLowerCase here uses the JVM's default locale.
                return new ZPEString(args[0].toString().toLowerCase());
            case "file_get_contents":
                try {
                    return new ZPEString(Files.readString(Path.of(args[0].toString()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // The IOException's own message is dropped, so the script sees only the file
                    // name.
                    throw new ZPERuntimeException("The file " + args[0] + " could not be read.");
                }
            // throw_error is the only ARITY name without a case of its own, so the default runs
            // only for it, and its argument's text becomes the error message.
            default: // throw_error
                throw new ZPERuntimeException(args[0].toString());
        }
    }

    /**
     * Text that reads as a number becomes that number; anything else is returned as it is.
     */
    private static ZPEType value(ZPEType text) {
        if (!(text instanceof ZPEString)) {
            return text;
        }
        // Whole numbers are tried first so that "42" stays a whole ZPENumber. " 2.5 " is trimmed
        // and becomes 2.5, and text that is neither, such as "abc", comes back unchanged as the
        // original ZPEString.
        String trimmed = text.toString().trim();
        try {
            return new ZPENumber(Long.parseLong(trimmed));
        } catch (NumberFormatException notWhole) {
            try {
                return new ZPENumber(Double.parseDouble(trimmed));
            } catch (NumberFormatException notNumber) {
                return text;
            }
        }
    }

    private static ZPEList list(ZPEType value, String function) {
        if (!(value instanceof ZPEList)) {
            throw new ZPERuntimeException(function + " needs a list, not " + value + ".");
        }
        return (ZPEList) value;
    }

    private static ZPEMap map(ZPEType value, String function) {
        if (!(value instanceof ZPEMap)) {
            throw new ZPERuntimeException(function + " needs a map, not " + value + ".");
        }
        return (ZPEMap) value;
    }

    /**
     * The items go into a new ArrayList, so sorting or reversing it leaves the script's own list
     * in its original order.
     */
    private static List<ZPEType> items(ZPEList list) {
        List<ZPEType> items = new ArrayList<>();
        list.forEach(items::add);
        return items;
    }

    private static ZPEList toList(List<ZPEType> items) {
        ZPEList list = new ZPEList();
        items.forEach(list::add);
        return list;
    }
}
