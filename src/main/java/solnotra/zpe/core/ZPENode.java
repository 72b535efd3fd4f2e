/*
 * Holds the tree a compiled script becomes: Statement subclasses execute against a Frame, and
 * Expression subclasses evaluate to a ZPEType within one. run walks a statement list, reporting
 * each line to the environment first and stopping once the frame's returning flag is set, which is
 * how a return unwinds every nested block and loop that shares the frame. The program frame stores
 * into the environment's globals, while call gives each script function a fresh map that falls
 * back to globals on reads. Function and structure declarations register themselves in the
 * environment's maps, which Call, FunctionReference and New consult by name. Native-method and
 * module calls check the permission level before any argument is evaluated.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.ZPEModule.ZPEModuleMethod;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENull;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The statements and expressions of a compiled script, and how each runs.
 */
abstract class ZPENode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The variables of one running program or function call.
     */
    static final class Frame {
        final ZPERuntimeEnvironment environment;
        final Map<String, ZPEType> variables;
        /**
         * Null for the program frame; a non-null function makes get fall back to the environment's
         * globals.
         */
        final ZPEFunction function;
        /**
         * Set by Return; run, While, For and ForEach check it, so a return leaves every block and
         * loop that shares this frame.
         */
        boolean returning;
        /**
         * Stays UNDEFINED unless a Return runs, so a function that ends without return yields
         * undefined.
         */
        ZPEType returned = ZPE.UNDEFINED;

        Frame(ZPERuntimeEnvironment environment, Map<String, ZPEType> variables, ZPEFunction function) {
            this.environment = environment;
            this.variables = variables;
            this.function = function;
        }

        /**
         * A function sees its own variables first, then the program's.
         */
        ZPEType get(String name) {
            ZPEType value = variables.get(name);
            if (value == null && function != null) {
                value = environment.globals.get(name);
            }
            // set never stores a Java null, so null here means the name is absent from every map
            // searched.
            if (value == null) {
                throw new ZPERuntimeException("The variable $" + name + " is not defined.");
            }
            return value;
        }

        void set(String name, ZPEType value) {
            // Storing ZPENull for a Java null keeps null free to mean "not defined" in get.
            variables.put(name, value == null ? ZPENull.getInstance() : value);
        }
    }

    static String message(Throwable error) {
        // Some exceptions carry no message; the class's simple name is used instead, so the text
        // is not null.
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }

    static ZPEType value(ZPEType value) {
        // Native code may return a Java null; scripts see it as the script null.
        return value == null ? ZPENull.getInstance() : value;
    }

    static void run(List<Statement> statements, Frame frame) {
        for (Statement statement : statements) {
            // The environment is given each statement's line before that statement runs.
            frame.environment.beforeStatement(frame, statement.line);
            statement.execute(frame);
            // Checked after each statement, so the statements after a return are skipped, and
            // enclosing runs on the same frame stop as well.
            if (frame.returning) {
                return;
            }
        }
    }

    /**
     * Calls a script function with the arguments bound to its parameters in order; a parameter
     * without an argument is undefined and extra arguments are dropped.
     */
    static ZPEType call(ZPERuntimeEnvironment environment, ZPEFunction function, ZPEType[] arguments) {
        // A fresh map for each call keeps every call's locals apart, recursion included; globals
        // stay readable through Frame.get.
        Frame frame = new Frame(environment, new HashMap<>(), function);
        for (int i = 0; i < function.parameters.size(); i++) {
            // For parameters (a, b) and arguments (1, 2, 3), a is 1, b is 2 and the 3 is never
            // bound.
            frame.set(function.parameters.get(i), i < arguments.length ? arguments[i] : ZPE.UNDEFINED);
        }
        // enterFunction returns the function that was current; the finally restores it even when
        // the body throws, so nested calls unwind in order.
        ZPEFunction caller = environment.enterFunction(function);
        try {
            run(function.body, frame);
        } finally {
            environment.enterFunction(caller);
        }
        // This is either the value of the Return that stopped the body or UNDEFINED.
        return frame.returned;
    }

    /**
     * Runs a native method after checking the permission level and each argument's type.
     * Arguments bind to the parameter names in order; absent ones stay absent.
     */
    static ZPEType callNative(Frame frame, ZPEStructure object, ZPEObjectNativeMethod method, List<Expression> arguments) {
        String call = object.getName() + "->" + method.getName();
        // The permission check comes before any argument is evaluated, so a refused call runs none
        // of its argument expressions.
        if (method.getRequiredPermissionLevel() > frame.environment.permissionLevel) {
            throw new ZPERuntimeException("Permission denied: " + call + " needs permission level "
                    + method.getRequiredPermissionLevel() + ".");
        }
        String[] names = method.getParameterNames();
        String[] types = method.getParameterTypes();
        // Fewer arguments than names are allowed; the missing names never enter the map, which
        // keeps absent apart from null.
        if (arguments.size() > names.length) {
            throw new ZPERuntimeException(call + " takes at most " + names.length + " arguments.");
        }
        HashMap<String, ZPEType> parameters = new HashMap<>();
        for (int i = 0; i < arguments.size(); i++) {
            ZPEType argument = arguments.get(i).evaluate(frame);
            // Arguments past the end of the types array are accepted without any check.
            if (i < types.length && !isOfType(argument, types[i])) {
                throw new ZPERuntimeException("Argument " + (i + 1) + " of " + call + " must be " + types[i] + ".");
            }
            // Arguments are evaluated left to right, and a type failure stops the call before
            // later arguments are evaluated.
            parameters.put(names[i], argument);
        }
        // A Java null result becomes the script null.
        return value(method.run(parameters, object));
    }

    private static boolean isOfType(ZPEType value, String type) {
        switch (type) {
            case "mixed": return true;
            case "string": return value instanceof ZPEString;
            case "number": return value instanceof ZPENumber;
            case "boolean": return value instanceof ZPEBoolean;
            case "list": return value instanceof ZPEList;
            case "map": return value instanceof ZPEMap;
            // Any callable passes, so a script function reference fits a function parameter.
            case "function": return value instanceof ZPECallable;
            case "object": return value instanceof ZPEObject;
            // Any other name is an object type, such as UIWindow.
            default: return value instanceof ZPEStructure && ((ZPEStructure) value).getName().equals(type);
        }
    }

    /**
     * Left-to-right evaluation fixes the order of side effects within an argument list.
     */
    static ZPEType[] evaluate(List<Expression> expressions, Frame frame) {
        ZPEType[] values = new ZPEType[expressions.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = expressions.get(i).evaluate(frame);
        }
        return values;
    }

    /**
     * use names the operation in the error text, for example "'+' needs a number, not ...".
     */
    static ZPENumber number(ZPEType value, String use) {
        if (!(value instanceof ZPENumber)) {
            throw new ZPERuntimeException(use + " needs a number, not " + value + ".");
        }
        return (ZPENumber) value;
    }

    // ---------------------------------------------------------------- statements

    abstract static class Statement extends ZPENode {
        /**
         * Kept so run can hand it to the environment before the statement executes.
         */
        final int line;

        Statement(int line) {
            this.line = line;
        }

        abstract void execute(Frame frame);
    }

    static final class ExpressionStatement extends Statement {
        private final Expression expression;

        ExpressionStatement(int line, Expression expression) {
            super(line);
            this.expression = expression;
        }

        void execute(Frame frame) {
            // The value is dropped; only the expression's side effects matter.
            expression.evaluate(frame);
        }
    }

    /**
     * target = value, or target += value, which adds numbers and appends to a list.
     */
    static final class Assign extends Statement {
        private final Expression target;
        private final Expression value;
        private final boolean add;

        Assign(int line, Expression target, Expression value, boolean add) {
            super(line);
            this.target = target;
            this.value = value;
            this.add = add;
        }

        void execute(Frame frame) {
            // The right side is evaluated before the target is read or stored.
            ZPEType result = value.evaluate(frame);
            if (add) {
                ZPEType current = target.evaluate(frame);
                // += on a list appends in place and skips the store, so the variable keeps the
                // very same list.
                if (current instanceof ZPEList) {
                    ((ZPEList) current).add(result);
                    return;
                }
                // Any other pair goes through arithmetic, so a non-number on either side raises
                // its number error; $n = 2 then $n += 3 stores 5.
                result = Binary.arithmetic("+", current, result);
            }
            // Storing evaluates an Index or Member target's inner expressions again, so with +=
            // they run twice. Any target that is neither a Variable nor an Index is treated as a
            // Member.
            if (target instanceof Variable) {
                frame.environment.assign(frame, ((Variable) target).name, result);
            } else if (target instanceof Index) {
                ((Index) target).store(frame, result);
            } else {
                ((Member) target).store(frame, result);
            }
        }
    }

    static final class If extends Statement {
        private final Expression condition;
        private final List<Statement> then;
        private final List<Statement> otherwise;

        If(int line, Expression condition, List<Statement> then, List<Statement> otherwise) {
            super(line);
            this.condition = condition;
            this.then = then;
            this.otherwise = otherwise;
        }

        void execute(Frame frame) {
            // Any value serves as a condition through ToBoolean; 0 and null both choose the
            // otherwise branch.
            run(ZPEHelperFunctions.ToBoolean(condition.evaluate(frame)) ? then : otherwise, frame);
        }
    }

    static final class While extends Statement {
        private final Expression condition;
        private final List<Statement> body;

        While(int line, Expression condition, List<Statement> body) {
            super(line);
            this.condition = condition;
            this.body = body;
        }

        void execute(Frame frame) {
            // The condition is evaluated again before each pass, and a return in the body ends the
            // loop through the shared frame's flag.
            while (!frame.returning && ZPEHelperFunctions.ToBoolean(condition.evaluate(frame))) {
                run(body, frame);
            }
        }
    }

    /**
     * for ($i = from to end): the end bound is exclusive, so "1 to 10" runs 1 to 9.
     */
    static final class For extends Statement {
        private final String variable;
        private final Expression from;
        private final Expression to;
        private final List<Statement> body;

        For(int line, String variable, Expression from, Expression to, List<Statement> body) {
            super(line);
            this.variable = variable;
            this.from = from;
            this.to = to;
            this.body = body;
        }

        void execute(Frame frame) {
            // Both bounds are read once, so changing them inside the body does not change how many
            // passes run.
            ZPENumber start = number(from.evaluate(frame), "for");
            double end = number(to.evaluate(frame), "for").doubleValue();
            // The counter i is kept apart from the script variable, so assigning that variable in
            // the body does not alter the passes. With from 1.5 and to 4, the passes see 1.5, 2.5
            // and 3.5, and then 4.5 < 4 fails.
            for (long i = 0; !frame.returning && start.doubleValue() + i < end; i++) {
                // A whole start gives whole loop values; any other start gives doubles.
                frame.environment.assign(frame, variable, start.isWhole() ? new ZPENumber(start.longValue() + i)
                        : new ZPENumber(start.doubleValue() + i));
                run(body, frame);
            }
        }
    }

    static final class ForEach extends Statement {
        private final Expression items;
        private final String variable;
        private final List<Statement> body;

        ForEach(int line, Expression items, String variable, List<Statement> body) {
            super(line);
            this.items = items;
            this.variable = variable;
            this.body = body;
        }

        void execute(Frame frame) {
            ZPEType list = items.evaluate(frame);
            if (!(list instanceof ZPEList)) {
                throw new ZPERuntimeException("for each needs a list, not " + list + ".");
            }
            // A copy, so the body may add to the list it walks.
            ZPEList copy = new ZPEList();
            ((ZPEList) list).forEach(copy::add);
            // Items added during the body are not visited, and items removed from the original are
            // still visited.
            for (ZPEType item : copy) {
                frame.environment.assign(frame, variable, item);
                run(body, frame);
                // A return in the body stops the walk at once rather than at the next item.
                if (frame.returning) {
                    return;
                }
            }
        }
    }

    static final class FunctionDeclaration extends Statement {
        final ZPEFunction function;

        FunctionDeclaration(int line, ZPEFunction function) {
            super(line);
            this.function = function;
        }

        void execute(Frame frame) {
            // This runs in the early declaration pass and again in program order; a later
            // declaration of the same name replaces the earlier one.
            frame.environment.functions.put(function.getName(), function);
        }
    }

    static final class Field implements Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        /**
         * Passed unchanged to ZPEStructure.addProperty.
         */
        final int access;
        /**
         * Evaluated each time an instance is created, not when the structure is declared; null
         * means the field starts as the script null.
         */
        final Expression initial;

        Field(String name, int access, Expression initial) {
            this.name = name;
            this.access = access;
            this.initial = initial;
        }
    }

    static final class StructureDeclaration extends Statement {
        final String name;
        private final List<Field> fields;

        StructureDeclaration(int line, String name, List<Field> fields) {
            super(line);
            this.name = name;
            this.fields = fields;
        }

        void execute(Frame frame) {
            // Stores the declaration itself; New builds instances from it later through create.
            frame.environment.structures.put(name, this);
        }

        ZPEStructure create(Frame frame) {
            // Field initialisers run in the frame of the new expression, so they can read that
            // frame's variables, and each instance gets values of its own.
            ZPEStructure instance = new ZPEStructure(frame.environment, null, name);
            for (Field field : fields) {
                instance.addProperty(field.name, field.initial == null ? ZPENull.getInstance()
                        : field.initial.evaluate(frame), field.access);
            }
            return instance;
        }
    }

    /**
     * Catches script errors, including those that native code raises; a halt passes through.
     */
    static final class Try extends Statement {
        private final List<Statement> body;
        private final String variable;
        private final List<Statement> handler;

        Try(int line, List<Statement> body, String variable, List<Statement> handler) {
            super(line);
            this.body = body;
            this.variable = variable;
            this.handler = handler;
        }

        void execute(Frame frame) {
            try {
                run(body, frame);
            } catch (BreakPointHalt | ExitHalt halt) {
                throw halt;
            } catch (RuntimeException error) {
                // The error's message, or its class name when it has none, is stored as a string
                // in the named variable; the handler then runs in the same frame.
                frame.environment.assign(frame, variable, new ZPEString(message(error)));
                run(handler, frame);
            }
        }
    }

    static final class Return extends Statement {
        private final Expression value;

        Return(int line, Expression value) {
            super(line);
            this.value = value;
        }

        void execute(Frame frame) {
            // A bare return gives UNDEFINED.
            frame.returned = value == null ? ZPE.UNDEFINED : value.evaluate(frame);
            // The flag stays set, so run and the loops stop, and call reads returned afterwards.
            frame.returning = true;
        }
    }

    // ---------------------------------------------------------------- expressions

    abstract static class Expression extends ZPENode {
        abstract ZPEType evaluate(Frame frame);
    }

    static final class Literal extends Expression {
        private final ZPEType value;

        Literal(ZPEType value) {
            this.value = value;
        }

        ZPEType evaluate(Frame frame) {
            // The same value object is returned on every evaluation.
            return value;
        }
    }

    static final class Variable extends Expression {
        final String name;

        Variable(String name) {
            this.name = name;
        }

        ZPEType evaluate(Frame frame) {
            // An undefined name throws here rather than yielding null.
            return frame.get(name);
        }
    }

    /**
     * A list literal, or a map literal when it has keys. Each evaluation makes a new one.
     */
    static final class Collection extends Expression {
        private final List<Expression> keys;
        private final List<Expression> values;

        Collection(List<Expression> keys, List<Expression> values) {
            this.keys = keys;
            this.values = values;
        }

        ZPEType evaluate(Frame frame) {
            // keys and values are parallel lists; key i is evaluated just before value i.
            if (keys != null) {
                ZPEMap map = new ZPEMap();
                for (int i = 0; i < keys.size(); i++) {
                    map.put(keys.get(i).evaluate(frame), values.get(i).evaluate(frame));
                }
                return map;
            }
            ZPEList list = new ZPEList();
            for (Expression value : values) {
                list.add(value.evaluate(frame));
            }
            return list;
        }
    }

    static final class Not extends Expression {
        private final Expression operand;

        Not(Expression operand) {
            this.operand = operand;
        }

        ZPEType evaluate(Frame frame) {
            // The result is always a boolean, based on ToBoolean's truthiness.
            return new ZPEBoolean(!ZPEHelperFunctions.ToBoolean(operand.evaluate(frame)));
        }
    }

    static final class Binary extends Expression {
        private final String operator;
        private final Expression left;
        private final Expression right;

        Binary(String operator, Expression left, Expression right) {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        ZPEType evaluate(Frame frame) {
            ZPEType a = left.evaluate(frame);
            // The && and || cases are handled before the right side is evaluated, so it is skipped
            // when the left decides; the result is a new boolean, not one of the operands.
            switch (operator) {
                case "&&":
                    return new ZPEBoolean(ZPEHelperFunctions.ToBoolean(a) && ZPEHelperFunctions.ToBoolean(right.evaluate(frame)));
                case "||":
                    return new ZPEBoolean(ZPEHelperFunctions.ToBoolean(a) || ZPEHelperFunctions.ToBoolean(right.evaluate(frame)));
                default:
            }
            ZPEType b = right.evaluate(frame);
            switch (operator) {
                // Joins the toString texts of both values, whatever their types.
                case "&": return new ZPEString(a.toString() + b);
                // Equality is decided by the left value's equals method.
                case "==": return new ZPEBoolean(a.equals(b));
                case "!=": return new ZPEBoolean(!a.equals(b));
                case "<": return new ZPEBoolean(compare(a, b) < 0);
                case "<=": return new ZPEBoolean(compare(a, b) <= 0);
                case ">": return new ZPEBoolean(compare(a, b) > 0);
                case ">=": return new ZPEBoolean(compare(a, b) >= 0);
                default: return arithmetic(operator, a, b);
            }
        }

        /**
         * Numbers compare by value and strings by their text.
         */
        static int compare(ZPEType a, ZPEType b) {
            if (a instanceof ZPENumber && b instanceof ZPENumber) {
                // Double.compare orders numbers by value, so 2 < 10 is true.
                return Double.compare(((ZPENumber) a).doubleValue(), ((ZPENumber) b).doubleValue());
            }
            if (a instanceof ZPEString && b instanceof ZPEString) {
                // String order is Java's compareTo on UTF-16 units, so "10" < "9" is true.
                return a.toString().compareTo(b.toString());
            }
            // Mixed pairs, and any pair that is not two numbers or two strings, cannot be
            // compared.
            throw new ZPERuntimeException("Cannot compare " + a + " with " + b + ".");
        }

        /**
         * Whole numbers stay whole unless a division leaves a remainder or the result overflows.
         * [x] * n repeats a list.
         */
        static ZPEType arithmetic(String operator, ZPEType a, ZPEType b) {
            // Only list * number repeats; number * list falls through to the number check and
            // fails.
            if (operator.equals("*") && a instanceof ZPEList && b instanceof ZPENumber) {
                ZPEList repeated = new ZPEList();
                // The count is the number's long value, so zero or a negative count gives an empty
                // list. [1, 2] * 2 gives [1, 2, 1, 2] in a new list and leaves the original as it
                // was.
                for (long i = 0; i < ((ZPENumber) b).longValue(); i++) {
                    ((ZPEList) a).forEach(repeated::add);
                }
                return repeated;
            }
            ZPENumber x = number(a, "'" + operator + "'");
            ZPENumber y = number(b, "'" + operator + "'");
            // Checked before choosing whole or double maths, so both / and % by zero raise an
            // error instead of giving infinity or NaN.
            if ((operator.equals("/") || operator.equals("%")) && y.doubleValue() == 0) {
                throw new ZPERuntimeException("Division by zero.");
            }
            // Exact long maths is tried first; the Math *Exact methods throw ArithmeticException
            // on overflow, which is caught below so the sum is redone in doubles.
            if (x.isWhole() && y.isWhole()) {
                long l = x.longValue();
                long r = y.longValue();
                try {
                    switch (operator) {
                        case "+": return new ZPENumber(Math.addExact(l, r));
                        case "-": return new ZPENumber(Math.subtractExact(l, r));
                        case "*": return new ZPENumber(Math.multiplyExact(l, r));
                        case "%": return new ZPENumber(l % r);
                        default:
                            // Division stays whole only when it is exact: 6 / 3 gives 2, while 7 /
                            // 2 leaves the switch and becomes 3.5 in doubles.
                            if (l % r == 0) {
                                return new ZPENumber(l / r);
                            }
                    }
                } catch (ArithmeticException overflow) {
                    // falls through to doubles
                }
            }
            // Reached for any non-whole operand, an inexact division or an overflow;
            // Long.MAX_VALUE + 1, for example, comes out as a double.
            double l = x.doubleValue();
            double r = y.doubleValue();
            switch (operator) {
                case "+": return new ZPENumber(l + r);
                case "-": return new ZPENumber(l - r);
                case "*": return new ZPENumber(l * r);
                case "%": return new ZPENumber(l % r);
                default: return new ZPENumber(l / r);
            }
        }
    }

    static final class Index extends Expression {
        private final Expression target;
        private final Expression index;

        Index(Expression target, Expression index) {
            this.target = target;
            this.index = index;
        }

        ZPEType evaluate(Frame frame) {
            ZPEType container = target.evaluate(frame);
            ZPEType key = index.evaluate(frame);
            // A map lookup of a missing key gives the script null; any container that is not a map
            // must be a list.
            if (container instanceof ZPEMap) {
                return value(((ZPEMap) container).get(key));
            }
            // The receiver list(container) is evaluated before position, so a non-list fails with
            // the indexing error before position casts it.
            return list(container).get(position(container, key));
        }

        void store(Frame frame, ZPEType item) {
            ZPEType container = target.evaluate(frame);
            ZPEType key = index.evaluate(frame);
            if (container instanceof ZPEMap) {
                ((ZPEMap) container).put(key, item);
            } else {
                // position limits stores to existing slots, so index assignment never grows a
                // list.
                list(container).set(position(container, key), item);
            }
        }

        private static ZPEList list(ZPEType container) {
            if (!(container instanceof ZPEList)) {
                throw new ZPERuntimeException(container + " cannot be indexed.");
            }
            return (ZPEList) container;
        }

        private static int position(ZPEType container, ZPEType key) {
            // Valid positions run from 0 to size - 1, so key 3 on a three-item list is out of
            // range.
            long i = number(key, "An index").longValue();
            if (i < 0 || i >= ((ZPEList) container).size()) {
                throw new ZPERuntimeException("Index " + i + " is out of range.");
            }
            // The range check keeps i within int, since a list's size is an int.
            return (int) i;
        }
    }

    /**
     * $object->field: only public fields are reachable from outside.
     */
    static final class Member extends Expression {
        private final Expression target;
        private final String name;

        Member(Expression target, String name) {
            this.target = target;
            this.name = name;
        }

        private ZPEVariable field(Frame frame) {
            ZPEType object = target.evaluate(frame);
            // A value that is not a ZPEObject is handled like an object that lacks the field.
            ZPEVariable field = object instanceof ZPEObject ? ((ZPEObject) object).findProperty(name) : null;
            if (field == null) {
                throw new ZPERuntimeException(object + " has no field '" + name + "'.");
            }
            if (!field.isPublic()) {
                throw new ZPERuntimeException("The field '" + name + "' of " + object + " is private.");
            }
            return field;
        }

        ZPEType evaluate(Frame frame) {
            // The field is looked up again on every read, so it reflects the object's current
            // state.
            return value(field(frame).getValue());
        }

        void store(Frame frame, ZPEType value) {
            // Writing goes through the same lookup and public check as reading.
            field(frame).setValue(value);
        }
    }

    static final class MethodCall extends Expression {
        private final Expression target;
        private final String name;
        private final List<Expression> arguments;

        MethodCall(Expression target, String name, List<Expression> arguments) {
            this.target = target;
            this.name = name;
            this.arguments = arguments;
        }

        ZPEType evaluate(Frame frame) {
            // The target is evaluated before the method is looked up and before any argument.
            ZPEType object = target.evaluate(frame);
            // Only ZPEStructure values carry native methods; any other value reports that the
            // method is missing.
            ZPEObjectNativeMethod method = object instanceof ZPEStructure
                    ? ((ZPEStructure) object).getNativeMethod(name) : null;
            if (method == null) {
                throw new ZPERuntimeException(object + " has no method '" + name + "'.");
            }
            return callNative(frame, (ZPEStructure) object, method, arguments);
        }
    }

    /**
     * name(arguments): a script function, else a built-in function.
     */
    static final class Call extends Expression {
        private final String name;
        private final List<Expression> arguments;

        Call(String name, List<Expression> arguments) {
            this.name = name;
            this.arguments = arguments;
        }

        ZPEType evaluate(Frame frame) {
            // Script functions are looked up first, so one shadows a built-in of the same name.
            ZPEFunction function = frame.environment.functions.get(name);
            // Arguments are evaluated before dispatch, whichever kind of function is called.
            ZPEType[] values = evaluate(arguments, frame);
            if (function != null) {
                return call(frame.environment, function, values);
            }
            return ZPEBuiltinFunctions.call(frame.environment, name, values);
        }
    }

    static final class FunctionReference extends Expression {
        private final String name;

        FunctionReference(String name) {
            this.name = name;
        }

        ZPEType evaluate(Frame frame) {
            // Only script functions can be referenced this way; built-ins are not in this map.
            ZPEFunction function = frame.environment.functions.get(name);
            if (function == null) {
                throw new ZPERuntimeException("There is no function called " + name + ".");
            }
            // The ZPEFunction itself is the value, and native code can call it back through
            // ZPECallable.invoke.
            return function;
        }
    }

    /**
     * new Name(arguments): a script structure, else a registered native object. With arguments,
     * the object's _construct runs and its result is the value of new.
     */
    static final class New extends Expression {
        private final String type;
        private final List<Expression> arguments;

        New(String type, List<Expression> arguments) {
            this.type = type;
            this.arguments = arguments;
        }

        ZPEType evaluate(Frame frame) {
            // Script structures are checked first, so one shadows a native type of the same name;
            // for them the arguments are never evaluated.
            StructureDeclaration structure = frame.environment.structures.get(type);
            if (structure != null) {
                return structure.create(frame);
            }
            Object created = frame.environment.create(type);
            if (!(created instanceof ZPEStructure)) {
                throw new ZPERuntimeException(type + " is not an object type.");
            }
            ZPEStructure object = (ZPEStructure) created;
            // With no arguments the object is returned as created, and _construct does not run
            // even when it exists.
            ZPEObjectNativeMethod constructor = object.getNativeMethod("_construct");
            if (arguments.isEmpty()) {
                return object;
            }
            if (constructor == null) {
                throw new ZPERuntimeException(type + " takes no arguments.");
            }
            // Whatever _construct returns, with null turned into the script null, becomes the
            // value of new.
            return callNative(frame, object, constructor, arguments);
        }
    }

    /**
     * Module::function(arguments), through any submodules named between.
     */
    static final class ModuleCall extends Expression {
        private final List<String> path;
        private final List<Expression> arguments;

        ModuleCall(List<String> path, List<Expression> arguments) {
            this.path = path;
            this.arguments = arguments;
        }

        ZPEType evaluate(Frame frame) {
            // path is the module, any submodules, then the function name; for A::B::f, A is
            // created, B is looked up in it and f is found in B.
            Object created = frame.environment.create(path.get(0));
            if (!(created instanceof ZPEModule)) {
                throw new ZPERuntimeException(path.get(0) + " is not a module.");
            }
            ZPEModule module = (ZPEModule) created;
            // For a two-part path this sublist is empty, so the function is looked up in the
            // module itself.
            for (String submodule : path.subList(1, path.size() - 1)) {
                module = module.getSubmodule(submodule);
                if (module == null) {
                    throw new ZPERuntimeException("There is no module " + String.join("::", path) + ".");
                }
            }
            // The full joined path names the function in error messages.
            String name = String.join("::", path);
            ZPEModuleMethod method = module.getMethod(path.get(path.size() - 1));
            if (method == null) {
                throw new ZPERuntimeException("There is no function " + name + ".");
            }
            // Permission is checked before any argument is evaluated.
            if (method.permissionLevel() > frame.environment.permissionLevel) {
                throw new ZPERuntimeException("Permission denied: " + name + " needs permission level "
                        + method.permissionLevel() + ".");
            }
            // Arguments are passed as an array in script order, and a null result becomes the
            // script null.
            return value(method.call(evaluate(arguments, frame), frame.environment));
        }
    }

    /**
     * Type::Path, a static value of a native object type.
     */
    static final class StaticValue extends Expression {
        private final List<String> path;

        StaticValue(List<String> path) {
            this.path = path;
        }

        ZPEType evaluate(Frame frame) {
            Object created = frame.environment.create(path.get(0));
            ZPEType value = created instanceof ZPEStructure
                    ? ((ZPEStructure) created).getNativeStaticProperty(String.join("::", path.subList(1, path.size())))
                    : null;
            // A type that is not a structure and a missing property both end in this error.
            if (value == null) {
                throw new ZPERuntimeException("There is no value " + String.join("::", path) + ".");
            }
            return value;
        }
    }
}
