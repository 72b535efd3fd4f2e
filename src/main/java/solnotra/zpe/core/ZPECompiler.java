/*
 * Compiles YASS source in two steps. First, tokenise turns the text into Tokens, each holding a
 * kind, its text and the line it starts on, with one END token at the end. Then a
 * recursive-descent parser moves position through that list and builds ZPENode statements and
 * expressions. compile creates a fresh instance for each source, so each token list and its cursor
 * belong to one compilation. A statement begins with a keyword, or is an expression that must turn
 * out to be an assignment or a call. Expressions are parsed through the LEVELS table, from the
 * loosest operator down to unary, primary and postfix forms.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.ZPENode.*;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENull;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Turns YASS source into the statements the interpreter runs. A syntax error throws a
 * CompileException that names its line.
 */
final class ZPECompiler {
    /**
     * Token kinds. Only the last token is END, so peek reaching it stops every loop before the
     * list runs out.
     */
    private static final int NUMBER = 0, STRING = 1, VARIABLE = 2, NAME = 3, SYMBOL = 4, END = 5;
    /**
     * A longer symbol is listed before any symbol that is its prefix, because tokenise takes the
     * first match. Thus "==" is tried before "=", and "->" before "-"; otherwise "->" would read
     * as a minus followed by a greater-than.
     */
    private static final String[] SYMBOLS = {"::", "->", "==", "!=", "<=", ">=", "&&", "||", "++", "+=",
            "(", ")", "[", "]", ",", ":", "=", "+", "-", "*", "/", "%", "<", ">", "!", "&"};
    /**
     * expectKind refuses these words wherever a name is wanted, so a keyword cannot name a
     * function, structure, field or member. The keywords are still NAME tokens, which accept and
     * isWord match by their text.
     */
    private static final Set<String> RESERVED = Set.of("if", "else", "end", "while", "for", "each", "as", "to",
            "function", "return", "structure", "public", "private", "try", "catch", "new", "true", "false", "null");

    private static final class Token {
        final int kind;
        final String text;
        final int line;

        Token(int kind, String text, int line) {
            this.kind = kind;
            this.text = text;
            this.line = line;
        }
    }

    private final List<Token> tokens;
    /**
     * position is the index of the next unread token; only next and accept move it forward.
     */
    private int position;

    private ZPECompiler(List<Token> tokens) {
        this.tokens = tokens;
    }

    static List<Statement> compile(String code) throws CompileException {
        ZPECompiler compiler = new ZPECompiler(tokenise(code));
        // block also stops at a stray end, else or catch. compile then requires END, so an
        // unmatched end at the top level is reported as unexpected.
        List<Statement> program = compiler.block();
        if (compiler.peek().kind != END) {
            throw compiler.unexpected();
        }
        return program;
    }

    // ---------------------------------------------------------------- tokens

    private static List<Token> tokenise(String code) throws CompileException {
        List<Token> tokens = new ArrayList<>();
        int line = 1;
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (code.startsWith("//", i)) {
                while (i < code.length() && code.charAt(i) != '\n') {
                    i++;
                }
            } else if (code.startsWith("/*", i)) {
                int close = code.indexOf("*/", i + 2);
                if (close < 0) {
                    throw new CompileException(line, "the comment is not closed with */");
                }
                // Newlines inside a block comment are counted so that later tokens keep their true
                // line numbers.
                line += count(code.substring(i, close), '\n');
                i = close + 2;
            } else if (c == '"') {
                // The token and any unclosed-string error carry the line on which the string
                // opened, while newlines inside the string still advance line for later tokens.
                int start = line;
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    if (i >= code.length()) {
                        throw new CompileException(start, "the string is not closed with \"");
                    }
                    char s = code.charAt(i++);
                    if (s == '"') {
                        break;
                    }
                    if (s == '\n') {
                        line++;
                    }
                    // A backslash takes the next character: n, t and r become control characters,
                    // and any other character, such as a quote or a backslash, stands for itself.
                    // A backslash as the very last character is kept, and the string then fails as
                    // unclosed.
                    if (s == '\\' && i < code.length()) {
                        char e = code.charAt(i++);
                        s = e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e;
                    }
                    text.append(s);
                }
                tokens.add(new Token(STRING, text.toString(), start));
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < code.length() && Character.isDigit(code.charAt(i))) {
                    i++;
                }
                // A dot makes a decimal only when a digit follows it. "3.5" is one number, while
                // "3." gives 3 and then a dot, which matches no symbol and throws "unexpected
                // character".
                if (i + 1 < code.length() && code.charAt(i) == '.' && Character.isDigit(code.charAt(i + 1))) {
                    i++;
                    while (i < code.length() && Character.isDigit(code.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(NUMBER, code.substring(start, i), line));
            } else if (c == '$' || Character.isLetter(c) || c == '_') {
                int start = c == '$' ? i + 1 : i;
                i = start;
                while (i < code.length() && (Character.isLetterOrDigit(code.charAt(i)) || code.charAt(i) == '_')) {
                    i++;
                }
                // A $ with no name character directly after it, as in "$ x", is an error.
                if (i == start) {
                    throw new CompileException(line, "a variable name must follow $");
                }
                tokens.add(new Token(c == '$' ? VARIABLE : NAME, code.substring(start, i), line));
            } else {
                String symbol = null;
                for (String candidate : SYMBOLS) {
                    if (code.startsWith(candidate, i)) {
                        symbol = candidate;
                        break;
                    }
                }
                if (symbol == null) {
                    throw new CompileException(line, "unexpected character '" + c + "'");
                }
                tokens.add(new Token(SYMBOL, symbol, line));
                i += symbol.length();
            }
        }
        // END takes the current line count, so an error at the end of input names the line on
        // which the text ends.
        tokens.add(new Token(END, "end of file", line));
        return tokens;
    }

    private static int count(String text, char c) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    private Token peek() {
        return tokens.get(position);
    }

    private Token next() {
        return tokens.get(position++);
    }

    private boolean isSymbol(String symbol) {
        return peek().kind == SYMBOL && peek().text.equals(symbol);
    }

    private boolean isWord(String word) {
        return peek().kind == NAME && peek().text.equals(word);
    }

    private boolean accept(String symbol) {
        if (isSymbol(symbol) || isWord(symbol)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String symbolOrWord) throws CompileException {
        if (!accept(symbolOrWord)) {
            throw new CompileException(peek().line, "expected '" + symbolOrWord + "' but found '" + peek().text + "'");
        }
    }

    private String expectKind(int kind, String what) throws CompileException {
        if (peek().kind != kind || (kind == NAME && RESERVED.contains(peek().text))) {
            throw new CompileException(peek().line, "expected " + what + " but found '" + peek().text + "'");
        }
        return next().text;
    }

    private CompileException unexpected() {
        return new CompileException(peek().line, "unexpected '" + peek().text + "'");
    }

    // ---------------------------------------------------------------- statements

    /**
     * Statements up to the end of the file or to an end, else or catch, which is left for the
     * caller.
     */
    private List<Statement> block() throws CompileException {
        List<Statement> statements = new ArrayList<>();
        while (peek().kind != END && !isWord("end") && !isWord("else") && !isWord("catch")) {
            statements.add(statement());
        }
        return statements;
    }

    private List<Statement> blockUntilEnd(String what) throws CompileException {
        List<Statement> body = block();
        // Each block closes with two words, end followed by the kind it closes, such as end while;
        // a mismatch names the word that was expected.
        closeBlock(what);
        return body;
    }

    private void closeBlock(String what) throws CompileException {
        expect("end");
        expect(what);
    }

    private Statement statement() throws CompileException {
        int line = peek().line;
        if (accept("if")) {
            Expression condition = condition();
            List<Statement> then = block();
            // else has no end of its own, so one end if closes both branches. An if written inside
            // the else block needs its own end if.
            List<Statement> otherwise = accept("else") ? block() : List.of();
            closeBlock("if");
            return new If(line, condition, then, otherwise);
        }
        if (accept("while")) {
            Expression condition = condition();
            return new While(line, condition, blockUntilEnd("while"));
        }
        if (accept("for")) {
            // for each ($items as $x) walks a collection, and for ($i = a to b) counts; both close
            // with end for.
            if (accept("each")) {
                expect("(");
                Expression items = expression();
                expect("as");
                String variable = expectKind(VARIABLE, "a variable");
                expect(")");
                return new ForEach(line, items, variable, blockUntilEnd("for"));
            }
            expect("(");
            String variable = expectKind(VARIABLE, "a variable");
            expect("=");
            Expression from = expression();
            expect("to");
            Expression to = expression();
            expect(")");
            return new For(line, variable, from, to, blockUntilEnd("for"));
        }
        if (accept("function")) {
            String name = expectKind(NAME, "a function name");
            expect("(");
            List<String> parameters = new ArrayList<>();
            // Checking for ) first lets an empty parameter list such as f() parse. Each parameter
            // must be a $ variable.
            if (!isSymbol(")")) {
                do {
                    parameters.add(expectKind(VARIABLE, "a parameter"));
                } while (accept(","));
            }
            expect(")");
            return new FunctionDeclaration(line, new ZPEFunction(name, parameters, blockUntilEnd("function")));
        }
        if (accept("structure")) {
            String name = expectKind(NAME, "a structure name");
            List<Field> fields = new ArrayList<>();
            // Fields are read while the next word is public or private. Each field has a type name
            // that must be present but is not stored, a field name, and an optional = default. Any
            // access other than public is stored as 0.
            while (isWord("public") || isWord("private")) {
                int access = next().text.equals("public") ? ZPEObject.PUBLIC : 0;
                expectKind(NAME, "a field type");
                String field = expectKind(NAME, "a field name");
                fields.add(new Field(field, access, accept("=") ? expression() : null));
            }
            closeBlock("structure");
            return new StructureDeclaration(line, name, fields);
        }
        if (accept("try")) {
            // The try body ends at catch, which block leaves in place for expect to read here.
            List<Statement> body = block();
            expect("catch");
            expect("(");
            String variable = expectKind(VARIABLE, "a variable");
            expect(")");
            return new Try(line, body, variable, blockUntilEnd("try"));
        }
        if (accept("return")) {
            // A value counts only when it starts on the return's own line.
            boolean value = peek().line == line && peek().kind != END
                    && !isWord("end") && !isWord("else") && !isWord("catch");
            // Because of this rule, a return followed on the next line by $x = 1 returns nothing,
            // and $x = 1 is parsed as a separate statement.
            return new Return(line, value ? expression() : null);
        }
        // Any other statement starts with an expression, and the token after it decides what
        // follows. = assigns, += adds to the target, and ++ is built as += 1; otherwise the
        // expression must be a call or a new to stand alone.
        Expression target = expression();
        if (accept("=")) {
            return new Assign(line, assignable(target, line), expression(), false);
        }
        if (accept("+=")) {
            return new Assign(line, assignable(target, line), expression(), true);
        }
        if (accept("++")) {
            return new Assign(line, assignable(target, line), new Literal(new ZPENumber(1)), true);
        }
        // A lone value such as $x or 1 + 2 is rejected here.
        if (!(target instanceof Call || target instanceof MethodCall || target instanceof ModuleCall
                || target instanceof New)) {
            throw new CompileException(line, "a statement must be an assignment or a call");
        }
        return new ExpressionStatement(line, target);
    }

    private Expression condition() throws CompileException {
        expect("(");
        Expression condition = expression();
        expect(")");
        return condition;
    }

    /**
     * Only a variable, an index such as $a[0] or a field such as $o->f can be a target; a call or
     * a literal before = is an error.
     */
    private static Expression assignable(Expression target, int line) throws CompileException {
        if (target instanceof Variable || target instanceof Index || target instanceof Member) {
            return target;
        }
        throw new CompileException(line, "only a variable, an indexed item or a field can be assigned");
    }

    // ---------------------------------------------------------------- expressions

    /**
     * Operators from the loosest to the tightest binding.
     */
    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!="}, {"<", "<=", ">", ">="}, {"&"},
            {"+", "-"}, {"*", "/", "%"}};

    private Expression expression() throws CompileException {
        return binary(0);
    }

    /**
     * Each level parses its operands one level tighter and then loops, so operators of the same
     * level group to the left: 1 - 2 - 3 becomes (1 - 2) - 3. Past the last level, parsing falls
     * through to unary.
     */
    private Expression binary(int level) throws CompileException {
        if (level == LEVELS.length) {
            return unary();
        }
        Expression left = binary(level + 1);
        while (true) {
            String operator = null;
            // Every candidate of the level is tested without breaking; since each token is one
            // whole symbol, at most one can match.
            for (String candidate : LEVELS[level]) {
                if (isSymbol(candidate)) {
                    operator = candidate;
                }
            }
            if (operator == null) {
                return left;
            }
            next();
            left = new Binary(operator, left, binary(level + 1));
        }
    }

    private Expression unary() throws CompileException {
        // Unary minus is built as 0 minus the operand and binds tighter than any binary operator,
        // so -2 * 3 parses as (0 - 2) * 3.
        if (accept("-")) {
            return new Binary("-", new Literal(new ZPENumber(0)), unary());
        }
        if (accept("!")) {
            return new Not(unary());
        }
        return postfix(primary());
    }

    /**
     * Postfix forms chain from left to right: $a[1]->f->g(2) indexes, reads field f, then calls
     * method g. After ->, a ( directly following the name makes a method call; otherwise the name
     * is read as a field.
     */
    private Expression postfix(Expression expression) throws CompileException {
        while (true) {
            if (accept("[")) {
                Expression index = expression();
                expect("]");
                expression = new Index(expression, index);
            } else if (accept("->")) {
                String member = expectKind(NAME, "a member name");
                expression = isSymbol("(") ? new MethodCall(expression, member, arguments())
                        : new Member(expression, member);
            } else {
                return expression;
            }
        }
    }

    private List<Expression> arguments() throws CompileException {
        expect("(");
        List<Expression> arguments = new ArrayList<>();
        if (!isSymbol(")")) {
            do {
                arguments.add(expression());
            } while (accept(","));
        }
        expect(")");
        return arguments;
    }

    private Expression primary() throws CompileException {
        Token token = peek();
        if (token.kind == NUMBER) {
            next();
            // A dot in the text makes a decimal ZPENumber; otherwise the text is parsed as a long.
            // A literal beyond the long range throws NumberFormatException rather than
            // CompileException.
            return new Literal(token.text.contains(".") ? new ZPENumber(Double.parseDouble(token.text))
                    : new ZPENumber(Long.parseLong(token.text)));
        }
        if (token.kind == STRING) {
            next();
            return new Literal(new ZPEString(token.text));
        }
        if (token.kind == VARIABLE) {
            next();
            return new Variable(token.text);
        }
        if (accept("(")) {
            Expression inner = expression();
            expect(")");
            return inner;
        }
        if (accept("[")) {
            return collection();
        }
        if (accept("true") || accept("false")) {
            // token was peeked before accept, so its text tells which of the two words matched.
            return new Literal(new ZPEBoolean(token.text.equals("true")));
        }
        if (accept("null")) {
            return new Literal(ZPENull.getInstance());
        }
        if (accept("new")) {
            String type = expectKind(NAME, "a type name");
            // new Type written without parentheses gets an empty argument list.
            return new New(type, isSymbol("(") ? arguments() : List.of());
        }
        // A bare name followed by :: starts a path such as a::b::c, which is a module call when (
        // follows and a static value otherwise. A plain name followed by ( is a function call;
        // without ( it is a reference to the function by name.
        String name = expectKind(NAME, "a value");
        if (isSymbol("::")) {
            List<String> path = new ArrayList<>(List.of(name));
            while (accept("::")) {
                path.add(expectKind(NAME, "a name after ::"));
            }
            return isSymbol("(") ? new ModuleCall(path, arguments()) : new StaticValue(path);
        }
        return isSymbol("(") ? new Call(name, arguments()) : new FunctionReference(name);
    }

    /**
     * A list [a, b] or, when the first item is followed by a colon, a map ["key": value].
     */
    private Expression collection() throws CompileException {
        List<Expression> keys = new ArrayList<>();
        List<Expression> values = new ArrayList<>();
        boolean map = false;
        if (!isSymbol("]")) {
            do {
                Expression item = expression();
                // Only the first item decides the kind. If a colon follows it, the whole
                // collection is a map, and every later item must be key: value or expect fails. An
                // empty [] is a list.
                if (values.isEmpty() && isSymbol(":")) {
                    map = true;
                }
                if (map) {
                    expect(":");
                    keys.add(item);
                    item = expression();
                }
                values.add(item);
            } while (accept(","));
        }
        expect("]");
        // For a list, keys is passed as null.
        return new Collection(map ? keys : null, values);
    }
}
