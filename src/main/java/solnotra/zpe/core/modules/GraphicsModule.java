/*
 * Exposes native 2D drawing and simple game-physics helpers to scripts as one module, named
 * Graphics unless another name is passed, with Physics, Platformer, Sprite, Collision and Async
 * submodules. Drawing methods turn script values into doubles and, for some calls, shift and scale
 * them through a camera object. They pack the results into flat double arrays of tagged shape
 * records for GraphicsKit.drawShapes, while window, frame, sprite, key and colour-test calls go
 * straight to other GraphicsKit calls that take the numeric handle from create_window. The physics
 * and platformer helpers read list states and return new lists. Async callbacks all run on one
 * static background thread.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.GraphicsKit;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native graphics capability.
 *
 * <p>A programmer creates and closes the window, chooses the frame loop, and
 * draws using normalised coordinates on the visible horizontal range from -1 to 1.</p>
 */
public final class GraphicsModule extends ZPEModule {

	/**
	 * One executor shared by every instance of this module, so callbacks from all windows and
	 * scripts queue behind each other on a single thread in submission order.
	 */
	private static final ExecutorService GAME_EVENTS =
			Executors.newSingleThreadExecutor(task -> {
				Thread thread = new Thread(task, "zpe-game-events");
				// As a daemon thread it does not keep the JVM alive; callbacks still queued or
				// running when only daemon threads remain are dropped.
				thread.setDaemon(true);
				return thread;
			});

	public GraphicsModule() {
		this("Graphics");
	}

	/**
	 * Registers every script-visible method on this module and builds each submodule, so any name
	 * a script calls must be added here to be reachable.
	 */
	public GraphicsModule(String moduleName) {
		super(moduleName);

		addMethod(this, "create_window", new create_window());
		addMethod(this, "is_open", new is_open());
		addMethod(this, "is_drawing", new is_drawing());
		addMethod(this, "begin_frame", new begin_frame());
		addMethod(this, "draw_rectangle", new draw_rectangle());
		addMethod(this, "draw_circle", new draw_circle());
		addMethod(this, "create_sprite", new create_sprite());
		addMethod(this, "draw_sprite", new draw_sprite());
		addMethod(this, "create_camera", new create_camera());
		addMethod(this, "draw_line", new draw_line());
		addMethod(this, "draw_trail", new draw_trail());
		addMethod(this, "draw_polygon", new draw_polygon());
		addMethod(this, "draw_scene", new draw_scene());
		addMethod(this, "end_frame", new end_frame());
		addMethod(this, "key_down", new key_down());
		addMethod(this, "close", new close());

		// Each submodule is a separate ZPEModule attached under its own name, so scripts reach
		// these methods as Graphics::Physics::integrate and so on.
		ZPEModule physics = new ZPEModule("Physics");
		addMethod(physics, "integrate", new physics_integrate());
		addMethod(physics, "apply_gravity", new physics_apply_gravity());
		addMethod(physics, "bounce", new physics_bounce());
		addSubmodule("Physics", physics);

		ZPEModule platformer = new ZPEModule("Platformer");
		addMethod(platformer, "step", new step_platformer());
		addSubmodule("Platformer", platformer);

		ZPEModule sprite = new ZPEModule("Sprite");
		// A second create_sprite instance is registered, so Sprite::create and the top-level
		// create_sprite behave identically.
		addMethod(sprite, "create", new create_sprite());
		addMethod(sprite, "load", new load_sprite());
		addMethod(sprite, "touching_sprite", new touching_sprite());
		addMethod(sprite, "touching_rectangles", new touching_rectangles());
		addSubmodule("Sprite", sprite);

		ZPEModule collision = new ZPEModule("Collision");
		addMethod(collision, "touching_colour", new touching_colour());
		addSubmodule("Collision", collision);

		ZPEModule async = new ZPEModule("Async");
		addMethod(async, "run", new run_async());
		addSubmodule("Async", async);
	}

	@Override
	public String getModuleDescription() {
		return "Creates native graphics windows and draws batched 2D scenes.";
	}

	/**
	 * Common base that gives every method here the same permission level and version string,
	 * leaving each subclass to supply call, manual text and return types.
	 */
	private abstract static class GraphicsMethod implements ZPEModuleMethod {
		@Override public int permissionLevel() { return 0; }
		@Override public String version() { return "0.1"; }
	}

	private static final class create_window extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Width and height are truncated to int by the cast, so 640.9 becomes 640.
			long handle = GraphicsKit.createWindow(
					args[0].toString(),
					(int) number(args[1]),
					(int) number(args[2]));
			// A zero handle from GraphicsKit is treated as a failed window, which keeps zero from
			// ever being handed back to scripts as a valid handle.
			if (handle == 0L) {
				throw new ZPERuntimeException("Graphics could not create a native window.");
			}
			return new ZPENumber(handle);
		}
		@Override public String manualHeader() {
			return "create_window ({string} title, {number} width, {number} height)";
		}
		@Override public String manualEntry() {
			return "Creates and displays a native 2D graphics window. Returns its handle.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 120 }; }
	}

	private static final class is_open extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			return new ZPEBoolean(GraphicsKit.isOpen((long) number(args[0])));
		}
		@Override public String manualHeader() { return "is_open ({number} window)"; }
		@Override public String manualEntry() { return "Returns whether the graphics window is still open."; }
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class is_drawing extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Answers through the same GraphicsKit.isOpen check as is_open, so both methods always
			// return the same value for a handle.
			return new ZPEBoolean(GraphicsKit.isOpen((long) number(args[0])));
		}
		@Override public String manualHeader() { return "is_drawing ({number} window)"; }
		@Override public String manualEntry() { return "Returns whether the graphics window is still available for drawing."; }
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class begin_frame extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// The colour is parsed before the frame starts, so a malformed colour throws and no
			// frame is begun.
			int[] colour = parseColour(args[1]);
			// Packs the three 0–255 channels into one int as red, green, blue from high to low
			// bits; for channels 255, 0, 0 this gives 255 << 16 = 16711680.
			GraphicsKit.beginFrame(
					(long) number(args[0]),
					(colour[0] << 16) | (colour[1] << 8) | colour[2]);
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() {
			return "begin_frame ({number} window, {colour} background)";
		}
		@Override public String manualEntry() {
			return "Starts a programmer-defined frame and clears it with the requested " +
					"background colour.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class draw_rectangle extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Rectangle record: tag 1.0, then x, y, width and height exactly as given, then the
			// three channels scaled to 0–1 and a constant 1.0. No camera is applied here, unlike
			// draw_scene.
			int[] colour = parseColour(args[5]);
			GraphicsKit.drawShapes((long) number(args[0]), new double[] {
					1.0, number(args[1]), number(args[2]), number(args[3]), number(args[4]),
					colour[0] / 255.0, colour[1] / 255.0, colour[2] / 255.0, 1.0
			});
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() {
			return "draw_rectangle ({number} window, {number} x, {number} y, " +
					"{number} width, {number} height, {colour} colour)";
		}
		@Override public String manualEntry() {
			return "Draws a filled rectangle in normalized -1 to 1 coordinates.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class draw_circle extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Two call forms share this method: an existing circle object with an optional camera
			// at index 2, or x, y, radius and colour with an optional camera at index 5.
			long window = (long) number(args[0]);
			GraphicsCircleObject circle;
			GraphicsCameraObject camera;
			if (args[1] instanceof GraphicsCircleObject) {
				circle = (GraphicsCircleObject) args[1];
				camera = args.length > 2 ? camera(args[2]) : null;
			} else {
				// The loose form needs window, x, y, radius and colour; anything shorter is
				// rejected before any argument is read.
				if (args.length < 5) {
					throw new ZPERuntimeException("Graphics::draw_circle expects a window and " +
							"either a circle object or x, y, radius, and colour.");
				}
				circle = new GraphicsCircleObject(number(args[1]), number(args[2]),
						number(args[3]), args[4].toString());
				camera = args.length > 5 ? camera(args[5]) : null;
			}
			// Values are read back from the object rather than from args, so both forms take the
			// same path, and a circle whose properties a script has edited is drawn with its
			// current values.
			int[] colour = parseColour(circle.getVariable("colour"));
			GraphicsKit.drawShapes(window, new double[] {
					2.0, worldX(number(circle.getVariable("x")), camera),
					worldY(number(circle.getVariable("y")), camera),
					worldLength(number(circle.getVariable("radius")), camera),
					colour[0] / 255.0, colour[1] / 255.0, colour[2] / 255.0, 1.0
			});
			// Returns the circle, so the loose form gives scripts a new object they can keep,
			// change and pass back in later.
			return circle;
		}
		@Override public String manualHeader() {
			return "draw_circle ({number} window, {number} x, {number} y, {number} radius, " +
					"{colour} colour, [{object} camera]) or draw_circle ({number} window, " +
					"{object} circle, [{object} camera])";
		}
		@Override public String manualEntry() {
			return "Creates and draws a mutable circle object, or draws an existing circle " +
					"object. Circle properties are x, y, radius, and colour.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 125 }; }
	}

	/**
	 * Circle state held as script-visible properties, which draw_circle reads on every draw.
	 */
	public static final class GraphicsCircleObject extends ZPEStructure {
		public GraphicsCircleObject(double x, double y, double radius, String colour) {
			super("GraphicsCircle");
			addProperty("x", new ZPENumber(x), 2);
			addProperty("y", new ZPENumber(y), 2);
			addProperty("radius", new ZPENumber(radius), 2);
			addProperty("colour", new ZPEString(colour), 2);
		}
	}

	/**
	 * Sprite state read by draw_sprite and touching_sprite. The visible property starts true, and
	 * frame, columns and rows select a cell of a sprite sheet.
	 */
	public static final class GraphicsSpriteObject extends ZPEStructure {
		public GraphicsSpriteObject(String source, double x, double y, double width,
				double height, int frame, int columns, int rows, String colour) {
			super("GraphicsSprite");
			addProperty("source", new ZPEString(source), 2);
			addProperty("x", new ZPENumber(x), 2);
			addProperty("y", new ZPENumber(y), 2);
			addProperty("width", new ZPENumber(width), 2);
			addProperty("height", new ZPENumber(height), 2);
			addProperty("frame", new ZPENumber(frame), 2);
			addProperty("columns", new ZPENumber(columns), 2);
			addProperty("rows", new ZPENumber(rows), 2);
			addProperty("visible", ZPEBoolean.TRUE(), 2);
			addProperty("colour", new ZPEString(colour), 2);
		}
	}

	/**
	 * Camera state: x and y are the world point shown at the centre, and zoom multiplies every
	 * offset and length drawn through it.
	 */
	public static final class GraphicsCameraObject extends ZPEStructure {
		public GraphicsCameraObject(double x, double y, double zoom) {
			super("GraphicsCamera");
			addProperty("x", new ZPENumber(x), 2);
			addProperty("y", new ZPENumber(y), 2);
			addProperty("zoom", new ZPENumber(zoom), 2);
		}
	}

	private static final class create_camera extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Zoom defaults to 1.0 when omitted, which leaves positions only shifted by x and y.
			double zoom = args.length > 2 ? number(args[2]) : 1.0;
			if (zoom <= 0.0) {
				throw new ZPERuntimeException("Graphics::create_camera requires a positive zoom.");
			}
			return new GraphicsCameraObject(number(args[0]), number(args[1]), zoom);
		}
		@Override public String manualHeader() {
			return "create_camera ({number} x, {number} y, [{number} zoom])";
		}
		@Override public String manualEntry() {
			return "Creates a mutable camera whose x and y properties identify the world " +
					"centre and whose zoom controls the view scale.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 125 }; }
	}

	private static final class create_sprite extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Source, x, y, width and height are required; frame, columns, rows and colour are
			// optional and filled from the right.
			if (args.length < 5) {
				throw new ZPERuntimeException("Graphics::create_sprite expects source, x, y, " +
						"width, and height.");
			}
			// With five arguments this gives frame 0 on a 1 by 1 sheet, meaning the whole image.
			// Numbers are truncated to int, so 2.7 becomes frame 2.
			int frame = args.length > 5 ? (int) number(args[5]) : 0;
			int columns = args.length > 6 ? (int) number(args[6]) : 1;
			int rows = args.length > 7 ? (int) number(args[7]) : 1;
			String colour = args.length > 8 ? args[8].toString() : "#ffffff";
			// Frame is only checked for being non-negative here, not against columns times rows.
			// The colour string is stored without being parsed.
			if (columns < 1 || rows < 1 || frame < 0) {
				throw new ZPERuntimeException("Graphics::create_sprite requires a non-negative " +
						"frame and positive sheet dimensions.");
			}
			return new GraphicsSpriteObject(args[0].toString(), number(args[1]), number(args[2]),
					number(args[3]), number(args[4]), frame, columns, rows, colour);
		}
		@Override public String manualHeader() {
			return "create_sprite ({string} source, {number} x, {number} y, {number} width, " +
					"{number} height, [{number} frame, {number} columns, {number} rows, " +
					"{colour} colour])";
		}
		@Override public String manualEntry() {
			return "Creates a mutable sprite object. Its source, position, size, frame, " +
					"visibility, and colour can be changed before drawing.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 125 }; }
	}

	private static final class draw_sprite extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Only objects built as GraphicsSpriteObject are accepted; a plain object that carries
			// the same properties is rejected.
			if (args.length < 2 || !(args[1] instanceof GraphicsSpriteObject)) {
				throw new ZPERuntimeException("Graphics::draw_sprite expects a window and a " +
						"Graphics sprite object.");
			}
			GraphicsSpriteObject sprite = (GraphicsSpriteObject) args[1];
			// A missing visible property counts as visible, but any non-boolean value counts as
			// hidden. Hidden sprites return at once with no native call.
			if (!booleanProperty(sprite, "visible", true)) {
				return sprite;
			}
			// Without a camera, position and size pass through unchanged. With one, x and y are
			// shifted and scaled and both width and height are scaled by zoom.
			GraphicsCameraObject camera = args.length > 2 ? camera(args[2]) : null;
			if (camera == null) {
				GraphicsKit.drawSprite((long) number(args[0]),
						sprite.getVariable("source").toString(),
						number(sprite.getVariable("x")), number(sprite.getVariable("y")),
						number(sprite.getVariable("width")), number(sprite.getVariable("height")),
						(int) number(sprite.getVariable("frame")),
						(int) number(sprite.getVariable("columns")),
						(int) number(sprite.getVariable("rows")));
			} else {
				GraphicsKit.drawSprite((long) number(args[0]),
						sprite.getVariable("source").toString(),
						worldX(number(sprite.getVariable("x")), camera),
						worldY(number(sprite.getVariable("y")), camera),
						worldLength(number(sprite.getVariable("width")), camera),
						worldLength(number(sprite.getVariable("height")), camera),
						(int) number(sprite.getVariable("frame")),
						(int) number(sprite.getVariable("columns")),
						(int) number(sprite.getVariable("rows")));
			}
			return sprite;
		}
		@Override public String manualHeader() {
			return "draw_sprite ({number} window, {object} sprite, [{object} camera])";
		}
		@Override public String manualEntry() {
			return "Draws a visible mutable sprite object at its current position.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 125 }; }
	}

	private static final class draw_line extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Line record: tag 3.0, the two endpoints, the stroke width, then the colour channels
			// and a constant 1.0. No camera is applied.
			int[] colour = parseColour(args[6]);
			GraphicsKit.drawShapes((long) number(args[0]), new double[] {
					3.0, number(args[1]), number(args[2]), number(args[3]), number(args[4]),
					number(args[5]), colour[0] / 255.0, colour[1] / 255.0,
					colour[2] / 255.0, 1.0
			});
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() {
			return "draw_line ({number} window, {number} x1, {number} y1, {number} x2, " +
					"{number} y2, {number} width, {colour} colour)";
		}
		@Override public String manualEntry() {
			return "Draws a line in normalized -1 to 1 coordinates.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class draw_trail extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Trail points are positioned by list index: args[1] points, args[2] colour, args[3]
			// width, which differs from draw_line, where width comes before colour.
			if (!(args[1] instanceof ZPEList)) {
				throw new ZPERuntimeException("Graphics::draw_trail expects a list of " +
						"[x, y] points.");
			}
			ZPEList points = (ZPEList) args[1];
			// Fewer than two points draws nothing and returns true, before the colour or width is
			// parsed, so a bad colour goes unreported in that case.
			if (points.size() < 2) {
				return ZPEBoolean.TRUE();
			}
			int[] colour = parseColour(args[2]);
			// Layout is tag 5.0, the point count, two values per point, then width, three channels
			// and a constant 1.0; for three points that is 2 + 6 + 5 = 13 doubles.
			double[] packed = new double[2 + points.size() * 2 + 5];
			packed[0] = 5.0;
			packed[1] = points.size();
			for (int i = 0; i < points.size(); i++) {
				if (!(points.get(i) instanceof ZPEList) || ((ZPEList) points.get(i)).size() < 2) {
					throw new ZPERuntimeException("Each trail point must be [x, y].");
				}
				ZPEList point = (ZPEList) points.get(i);
				packed[2 + i * 2] = number(point.get(0));
				packed[3 + i * 2] = number(point.get(1));
			}
			// The width and colour block starts right after the last coordinate; with three points
			// it starts at index 8.
			int colourStart = 2 + points.size() * 2;
			packed[colourStart] = number(args[3]);
			packed[colourStart + 1] = colour[0] / 255.0;
			packed[colourStart + 2] = colour[1] / 255.0;
			packed[colourStart + 3] = colour[2] / 255.0;
			packed[colourStart + 4] = 1.0;
			GraphicsKit.drawShapes((long) number(args[0]), packed);
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() {
			return "draw_trail ({number} window, {list} points, {colour} colour, {number} width)";
		}
		@Override public String manualEntry() {
			return "Draws a programmer-controlled fading trail through [x, y] points in " +
				"normalized -1 to 1 coordinates.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class draw_polygon extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			if (!(args[1] instanceof ZPEList)) {
				throw new ZPERuntimeException("Graphics::draw_polygon expects a list of " +
						"[x, y] points.");
			}
			ZPEList points = (ZPEList) args[1];
			int[] colour = parseColour(args[2]);
			// Layout is tag 4.0, the point count, the coordinate pairs, then three channels and a
			// constant 1.0; an empty list is still sent, as a record with count 0.
			double[] packed = new double[2 + points.size() * 2 + 4];
			packed[0] = 4.0;
			packed[1] = points.size();
			for (int i = 0; i < points.size(); i++) {
				if (!(points.get(i) instanceof ZPEList) || ((ZPEList) points.get(i)).size() < 2) {
					throw new ZPERuntimeException("Each polygon point must be [x, y].");
				}
				ZPEList point = (ZPEList) points.get(i);
				packed[2 + i * 2] = number(point.get(0));
				packed[3 + i * 2] = number(point.get(1));
			}
			// Same indexing as draw_trail, but without a width slot, so the colour block is one
			// value shorter.
			int colourStart = 2 + points.size() * 2;
			packed[colourStart] = colour[0] / 255.0;
			packed[colourStart + 1] = colour[1] / 255.0;
			packed[colourStart + 2] = colour[2] / 255.0;
			packed[colourStart + 3] = 1.0;
			GraphicsKit.drawShapes((long) number(args[0]), packed);
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() {
			return "draw_polygon ({number} window, {list} points, {colour} colour)";
		}
		@Override public String manualEntry() {
			return "Draws a filled polygon from [x, y] points in normalized -1 to 1 coordinates.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class draw_scene extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Every command is collected into one array and sent in a single drawShapes call, so a
			// malformed command throws before anything in the scene is drawn.
			if (!(args[1] instanceof ZPEList)) {
				throw new ZPERuntimeException("Graphics::draw_scene expects a list of " +
						"drawing commands.");
			}
			ZPEList commands = (ZPEList) args[1];
			// A single optional camera applies to every command in the scene.
			GraphicsCameraObject camera = args.length > 2 ? camera(args[2]) : null;
			// A growable list is used because the record length depends on each command's kind and
			// on polygon point counts, which are unknown until every command is read.
			ArrayList<Double> packed = new ArrayList<>();
			for (int i = 0; i < commands.size(); i++) {
				if (!(commands.get(i) instanceof ZPEList)) {
					throw new ZPERuntimeException("Each drawing command must be a list.");
				}
				ZPEList command = (ZPEList) commands.get(i);
				// The first element names the command kind and the rest follow positionally, as
				// described in the manual entry.
				if (command.size() == 0) {
					throw new ZPERuntimeException("Drawing commands cannot be empty.");
				}
				String kind = command.get(0).toString();
				// Each branch also checks a minimum length, so a short command falls through to
				// the final else and is reported as malformed. Extra trailing elements are
				// ignored.
				if (kind.equals("rectangle") && command.size() >= 6) {
					int[] colour = parseColour(command.get(5));
					packed.add(1.0);
					packed.add(worldX(number(command.get(1)), camera));
					packed.add(worldY(number(command.get(2)), camera));
					packed.add(worldLength(number(command.get(3)), camera));
					packed.add(worldLength(number(command.get(4)), camera));
					addColour(packed, colour);
				} else if (kind.equals("circle") && command.size() >= 5) {
					int[] colour = parseColour(command.get(4));
					packed.add(2.0);
					packed.add(worldX(number(command.get(1)), camera));
					packed.add(worldY(number(command.get(2)), camera));
					packed.add(worldLength(number(command.get(3)), camera));
					addColour(packed, colour);
				} else if (kind.equals("line") && command.size() >= 7) {
					int[] colour = parseColour(command.get(6));
					packed.add(3.0);
					packed.add(worldX(number(command.get(1)), camera));
					packed.add(worldY(number(command.get(2)), camera));
					packed.add(worldX(number(command.get(3)), camera));
					packed.add(worldY(number(command.get(4)), camera));
					packed.add(worldLength(number(command.get(5)), camera));
					addColour(packed, colour);
				} else if (kind.equals("polygon") && command.size() >= 3
						&& command.get(1) instanceof ZPEList) {
					// A polygon command needs its points as a nested list at index 1, checked in
					// the condition above, and it writes the same record layout as draw_polygon.
					ZPEList points = (ZPEList) command.get(1);
					int[] colour = parseColour(command.get(2));
					packed.add(4.0);
					packed.add((double) points.size());
					for (int j = 0; j < points.size(); j++) {
						if (!(points.get(j) instanceof ZPEList)
								|| ((ZPEList) points.get(j)).size() < 2) {
							throw new ZPERuntimeException("Each polygon point must be [x, y].");
						}
						ZPEList point = (ZPEList) points.get(j);
						packed.add(worldX(number(point.get(0)), camera));
						packed.add(worldY(number(point.get(1)), camera));
					}
					addColour(packed, colour);
				} else {
					// The error names the kind even when the kind is known but the command is too
					// short, for example "circle" with only four elements.
					throw new ZPERuntimeException("Unknown or malformed Graphics::draw_scene " +
							"command: " + kind);
				}
			}
			// Unboxes into the primitive array that drawShapes takes.
			double[] values = new double[packed.size()];
			for (int i = 0; i < packed.size(); i++) {
				values[i] = packed.get(i);
			}
			GraphicsKit.drawShapes((long) number(args[0]), values);
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() {
			return "draw_scene ({number} window, {list} commands, [{object} camera])";
		}
		@Override public String manualEntry() {
			return "Draws a complete generic scene. Commands are [\"rectangle\", x, y, width, " +
					"height, colour], [\"circle\", x, y, radius, colour], " +
					"[\"line\", x1, y1, x2, y2, width, colour], or " +
					"[\"polygon\", [[x, y], ...], colour].";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	/**
	 * Appends the shared colour tail used by every record here: channels scaled from 0–255 to 0–1,
	 * then a constant 1.0.
	 */
	private static void addColour(ArrayList<Double> packed, int[] colour) {
		packed.add(colour[0] / 255.0);
		packed.add(colour[1] / 255.0);
		packed.add(colour[2] / 255.0);
		packed.add(1.0);
	}

	private static final class physics_integrate extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// State is [x, y, velocity_x, velocity_y]; lists with more elements are accepted and
			// the extras ignored.
			ZPEList state = motionState(args[0], "Graphics::Physics::integrate");
			ZPEList acceleration = vector(args[1], 2,
					"Graphics::Physics::integrate expects acceleration [x, y].");
			double delta = number(args[2]);
			if (delta < 0.0) {
				throw new ZPERuntimeException("Graphics::Physics::integrate requires a " +
						"non-negative delta.");
			}
			double x = number(state.get(0));
			double y = number(state.get(1));
			double velocityX = number(state.get(2));
			double velocityY = number(state.get(3));
			double accelerationX = number(acceleration.get(0));
			double accelerationY = number(acceleration.get(1));
			// Uses constant-acceleration motion. With x 0, velocity 1, acceleration 2 and delta
			// 0.5: x = 0 + 0.5 + 0.5 × 2 × 0.25 = 0.75 and velocity = 1 + 1 = 2. The result is a
			// new list and the input list is unchanged.
			return motionState(
					x + velocityX * delta + 0.5 * accelerationX * delta * delta,
					y + velocityY * delta + 0.5 * accelerationY * delta * delta,
					velocityX + accelerationX * delta,
					velocityY + accelerationY * delta);
		}
		@Override public String manualHeader() {
			return "Graphics::Physics::integrate ({list} state, {list} acceleration, {number} delta)";
		}
		@Override public String manualEntry() {
			return "Advances motion state [x, y, velocity_x, velocity_y] using " +
					"acceleration [x, y] and delta seconds.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 122 }; }
	}

	private static final class physics_apply_gravity extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			ZPEList state = motionState(args[0], "Graphics::Physics::apply_gravity");
			double gravity = number(args[1]);
			double delta = number(args[2]);
			// Gravity is given as a non-negative magnitude and subtracted below, since positive y
			// is up; a negative value is refused rather than read as upward gravity.
			if (gravity < 0.0 || delta < 0.0) {
				throw new ZPERuntimeException("Graphics::Physics::apply_gravity requires " +
						"non-negative gravity and delta values.");
			}
			// The old vertical velocity is kept so that the position update uses the value from
			// the start of the step, not the already-reduced one.
			double oldVelocityY = number(state.get(3));
			double velocityY = oldVelocityY - gravity * delta;
			// With y 0, vertical velocity 1, gravity 2 and delta 0.5: y = 0 + 0.5 − 0.25 = 0.25
			// and the new vertical velocity is 1 − 1 = 0. Horizontal velocity is carried over
			// unchanged.
			return motionState(
					number(state.get(0)) + number(state.get(2)) * delta,
					number(state.get(1)) + oldVelocityY * delta - 0.5 * gravity * delta * delta,
					number(state.get(2)),
					velocityY);
		}
		@Override public String manualHeader() {
			return "Graphics::Physics::apply_gravity ({list} state, {number} gravity, {number} delta)";
		}
		@Override public String manualEntry() {
			return "Applies downward gravity to motion state [x, y, velocity_x, velocity_y]. " +
					"The graphics world's positive y direction is upward.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 122 }; }
	}

	private static final class physics_bounce extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			ZPEList state = motionState(args[0], "Graphics::Physics::bounce");
			ZPEList bounds = vector(args[1], 4,
					"Graphics::Physics::bounce expects bounds [left, right, bottom, top].");
			double restitution = number(args[2]);
			double radius = number(args[3]);
			// Restitution must lie within 0 to 1, so a bounce can only keep or lose speed: 0 stops
			// the body at the wall and 1 reflects it at full speed.
			if (restitution < 0.0 || restitution > 1.0 || radius < 0.0) {
				throw new ZPERuntimeException("Graphics::Physics::bounce requires restitution " +
						"between 0 and 1 and a non-negative radius.");
			}
			double x = number(state.get(0));
			double y = number(state.get(1));
			double velocityX = number(state.get(2));
			double velocityY = number(state.get(3));
			// Bounds are shrunk by the radius so that the body's centre, not its edge, is tested;
			// bounds [-1, 1, -1, 1] with radius 0.1 give a centre range of -0.9 to 0.9.
			double left = number(bounds.get(0)) + radius;
			double right = number(bounds.get(1)) - radius;
			double bottom = number(bounds.get(2)) + radius;
			double top = number(bounds.get(3)) - radius;
			// A body wider than the space between two walls has no valid centre position, so that
			// case is rejected rather than clamped.
			if (left > right || bottom > top) {
				throw new ZPERuntimeException("Graphics::Physics::bounce received bounds smaller " +
						"than the body's radius.");
			}
			// The position is always clamped, but velocity is only reflected when it still points
			// out of the bounds. With x -0.95, velocity -2, restitution 0.5 and left -0.9: x
			// becomes -0.9 and velocity 1.0. A body already moving back inward keeps its speed.
			if (x < left) {
				x = left;
				if (velocityX < 0.0) {
					velocityX = -velocityX * restitution;
				}
			}
			if (x > right) {
				x = right;
				if (velocityX > 0.0) {
					velocityX = -velocityX * restitution;
				}
			}
			// The vertical axis repeats the horizontal rule, with bottom as the lower limit and
			// top as the upper.
			if (y < bottom) {
				y = bottom;
				if (velocityY < 0.0) {
					velocityY = -velocityY * restitution;
				}
			}
			if (y > top) {
				y = top;
				if (velocityY > 0.0) {
					velocityY = -velocityY * restitution;
				}
			}
			return motionState(x, y, velocityX, velocityY);
		}
		@Override public String manualHeader() {
			return "Graphics::Physics::bounce ({list} state, {list} bounds, " +
					"{number} restitution, {number} radius)";
		}
		@Override public String manualEntry() {
			return "Keeps a moving body inside [left, right, bottom, top], reflecting velocity " +
				"at the boundaries.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 122 }; }
	}

	/**
	 * Validating overload: it checks that the value is a list of at least four elements, builds
	 * the error from the caller's method name, and returns the same list without copying it.
	 */
	private static ZPEList motionState(ZPEType value, String name) {
		return vector(value, 4, name + " expects state [x, y, velocity_x, velocity_y].");
	}

	/**
	 * Building overload: it always returns a fresh four-element list, which physics results use so
	 * that input states are never written to.
	 */
	private static ZPEList motionState(double x, double y, double velocityX, double velocityY) {
		ZPEList state = new ZPEList();
		state.add(new ZPENumber(x));
		state.add(new ZPENumber(y));
		state.add(new ZPENumber(velocityX));
		state.add(new ZPENumber(velocityY));
		return state;
	}

	/**
	 * Only the element count is checked here; elements are converted to numbers later by number,
	 * which throws if one is not numeric.
	 */
	private static ZPEList vector(ZPEType value, int minimum, String message) {
		if (!(value instanceof ZPEList) || ((ZPEList) value).size() < minimum) {
			throw new ZPERuntimeException(message);
		}
		return (ZPEList) value;
	}

	private static final class step_platformer extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// State is [x, y, velocity_x, velocity_y, grounded], with args[1] to args[7] following
			// the order in manualHeader.
			if (!(args[0] instanceof ZPEList) || ((ZPEList) args[0]).size() < 5) {
				throw new ZPERuntimeException("Graphics::Platformer::step expects " +
						"[x, y, velocity_x, velocity_y, grounded].");
			}
			if (!(args[4] instanceof ZPEList)) {
				throw new ZPERuntimeException("Graphics::Platformer::step expects a list " +
						"of [x, top, width] platforms.");
			}
			ZPEList state = (ZPEList) args[0];
			ZPEList platforms = (ZPEList) args[4];
			double x = number(state.get(0));
			double y = number(state.get(1));
			double velocityY = number(state.get(3));
			// A grounded slot holding anything other than a boolean counts as not grounded, which
			// also blocks jumping this step.
			boolean grounded = state.get(4) instanceof ZPEBoolean
					&& ((ZPEBoolean) state.get(4)).getValue();
			// Horizontal input is clamped to -1..1, so an input of 3 moves no faster than 1.
			double axis = Math.max(-1.0, Math.min(1.0, number(args[1])));
			boolean jump = args[2] instanceof ZPEBoolean && ((ZPEBoolean) args[2]).getValue();
			double delta = number(args[3]);
			double gravity = number(args[5]);
			double moveSpeed = number(args[6]);
			double jumpSpeed = number(args[7]);
			// Delta above 0.1 is refused as well as negatives, which keeps each step short enough
			// for the landing check below to catch a platform.
			if (delta < 0.0 || delta > 0.1 || gravity < 0.0 || moveSpeed < 0.0
					|| jumpSpeed < 0.0) {
				throw new ZPERuntimeException("Graphics::Platformer::step received invalid " +
						"physics values.");
			}
			// Fixed half-extents of the body in the normalised world; the body is 0.07 wide and
			// 0.12 tall.
			double halfWidth = 0.035;
			double halfHeight = 0.06;
			// Horizontal velocity is rebuilt from input every step, so the velocity_x in the
			// incoming state is never read and there is no momentum.
			double velocityX = axis * moveSpeed;
			// A jump is only taken from the ground and replaces the vertical velocity; gravity is
			// still applied to it later in this same step.
			if (jump && grounded) {
				velocityY = jumpSpeed;
				grounded = false;
			}
			// The foot position before moving is what makes platforms one-way: a landing needs the
			// foot to have started on or above the platform top.
			double oldFoot = y - halfHeight;
			// The clamp at ±0.965 equals 1 minus halfWidth, which keeps the whole body inside the
			// -1..1 range.
			double nextX = Math.max(-0.965, Math.min(0.965, x + velocityX * delta));
			// Position uses the velocity after this step's gravity. With y 0.5, vertical velocity
			// 0, gravity 2 and delta 0.1: velocity becomes -0.2 and nextY = 0.5 − 0.02 = 0.48.
			double nextY = y + (velocityY - gravity * delta) * delta;
			velocityY -= gravity * delta;
			// Grounded is cleared on every step and only a landing below sets it again, so walking
			// off a platform's edge drops the body on the next step.
			grounded = false;
			// Platforms are only tested, and only validated, while the body is falling or at rest,
			// so the body passes up through them while rising.
			if (velocityY <= 0.0) {
				for (int i = 0; i < platforms.size(); i++) {
					if (!(platforms.get(i) instanceof ZPEList)
							|| ((ZPEList) platforms.get(i)).size() < 3) {
						throw new ZPERuntimeException("Each platform must be [center_x, top_y, width].");
					}
					ZPEList platform = (ZPEList) platforms.get(i);
					double center = number(platform.get(0));
					double top = number(platform.get(1));
					double width = number(platform.get(2));
					boolean overlapsX = nextX + halfWidth > center - width / 2.0
							&& nextX - halfWidth < center + width / 2.0;
					// The 0.0001 margins let a body resting exactly on a top keep landing there
					// despite rounding. Example: top 0, y 0.07, velocity -1, no gravity, delta
					// 0.05 gives an old foot of 0.01 and a new foot of -0.04, so it lands. The
					// first platform that matches wins.
					if (overlapsX && oldFoot >= top - 0.0001 && nextY - halfHeight <= top + 0.0001) {
						// Snaps the centre to halfHeight above the top, which puts the foot
						// exactly on it; in the example above y becomes 0.06.
						nextY = top + halfHeight;
						velocityY = 0.0;
						grounded = true;
						break;
					}
				}
			}
			return platformerState(nextX, nextY, velocityX, velocityY, grounded);
		}
		@Override public String manualHeader() {
			return "Graphics::Platformer::step ({list} state, {number} horizontal, " +
					"{boolean} jump, {number} delta, {list} platforms, {number} gravity, " +
					"{number} move_speed, {number} jump_speed)";
		}
		@Override public String manualEntry() {
			return "Advances [x, y, vx, vy, grounded] with horizontal movement, " +
					"jumping, gravity, and one-way platform landings. Platforms are " +
					"[center_x, top_y, width].";
		}
		@Override public byte[] returnTypes() { return new byte[] { 122 }; }
	}

	/**
	 * Same four values as motionState with the grounded flag appended, so results can be fed
	 * straight back into the next step.
	 */
	private static ZPEList platformerState(double x, double y, double velocityX,
			double velocityY, boolean grounded) {
		ZPEList state = motionState(x, y, velocityX, velocityY);
		state.add(new ZPEBoolean(grounded));
		return state;
	}

	private static final class load_sprite extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Columns and rows are truncated to int before the check, so 0.5 becomes 0 and is
			// rejected.
			int columns = (int) number(args[2]);
			int rows = (int) number(args[3]);
			if (columns < 1 || rows < 1) {
				throw new ZPERuntimeException("Graphics::Sprite::load requires positive " +
						"sprite-sheet columns and rows.");
			}
			// Returns GraphicsKit's own result as a boolean, so scripts can detect a load that
			// failed without an exception.
			return new ZPEBoolean(GraphicsKit.loadSprite((long) number(args[0]),
					args[1].toString(), columns, rows));
		}
		@Override public String manualHeader() {
			return "Graphics::Sprite::load ({number} window, {string} path, " +
					"{number} columns, {number} rows)";
		}
		@Override public String manualEntry() {
			return "Loads an SVG or raster sprite image. Use 1 by 1 for a single image, " +
					"or the sprite-sheet grid size.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class touching_sprite extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// This accepts any ZPEObject, not only GraphicsSpriteObject, as long as it carries x,
			// y, width and height; a hidden sprite never counts as touching.
			if (!(args[0] instanceof ZPEObject) || !(args[1] instanceof ZPEObject)) {
				throw new ZPERuntimeException("Graphics::Sprite::touching_sprite expects " +
						"two Sprite objects.");
			}
			ZPEObject first = (ZPEObject) args[0];
			ZPEObject second = (ZPEObject) args[1];
			// Visibility is checked first, so a hidden sprite returns false before its size
			// properties are required.
			if (!booleanProperty(first, "visible", true)
					|| !booleanProperty(second, "visible", true)) {
				return ZPEBoolean.FALSE();
			}
			// Sprite x and y are treated as centres, so both sprites are compared as centred
			// rectangles.
			return new ZPEBoolean(rectanglesOverlap(
					propertyNumber(first, "x"), propertyNumber(first, "y"),
					propertyNumber(first, "width"), propertyNumber(first, "height"),
					propertyNumber(second, "x"), propertyNumber(second, "y"),
					propertyNumber(second, "width"), propertyNumber(second, "height")));
		}
		@Override public String manualHeader() {
			return "Graphics::Sprite::touching_sprite ({object} sprite_a, {object} sprite_b)";
		}
		@Override public String manualEntry() {
			return "Returns true when two visible Sprite objects overlap. Sprite x and y " +
					"are their centres.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class run_async extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// A function reference and a list are both required; the call is only queued here, and
			// this method returns without waiting for it.
			if (!(args[0] instanceof ZPECallable) || !(args[1] instanceof ZPEList)) {
				throw new ZPERuntimeException("Graphics::Async::run expects a function " +
						"reference and an argument list.");
			}
			ZPECallable callback = (ZPECallable) args[0];
			ZPEList arguments = (ZPEList) args[1];
			// The list's elements are copied into an array at call time, so adding to or removing
			// from the list afterwards does not change the queued call. The element objects
			// themselves are the same ones.
			ZPEType[] copiedArguments = new ZPEType[arguments.size()];
			for (int i = 0; i < arguments.size(); i++) {
				copiedArguments[i] = arguments.get(i);
			}
			// The callback receives the same runtime environment as the calling script, but runs
			// on the game-event thread.
			GAME_EVENTS.execute(() -> {
				try {
					callback.invoke(env, copiedArguments);
				} catch (Throwable failure) {
					// Failures are only printed to standard error, so the queue continues with
					// later callbacks and the script never sees the error.
					System.err.println("Graphics game event failed: " + failure.getMessage());
				}
			});
			// Returns true as soon as the callback is queued, whether or not it later succeeds.
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() {
			return "Graphics::Async::run ({function} callback, {list} arguments)";
		}
		@Override public String manualEntry() {
			return "Queues a game callback away from the frame loop. Callbacks run in order " +
					"on a background game-event thread.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class touching_rectangles extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			double ax = number(args[0]);
			double ay = number(args[1]);
			double aw = number(args[2]);
			double ah = number(args[3]);
			double bx = number(args[4]);
			double by = number(args[5]);
			double bw = number(args[6]);
			double bh = number(args[7]);
			return new ZPEBoolean(rectanglesOverlap(ax, ay, aw, ah, bx, by, bw, bh));
		}
		@Override public String manualHeader() {
			return "Graphics::Sprite::touching_rectangles ({number} x_a, {number} y_a, " +
					"{number} width_a, {number} height_a, {number} x_b, {number} y_b, " +
					"{number} width_b, {number} height_b)";
		}
		@Override public String manualEntry() {
			return "Returns true when two centred rectangles overlap.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	/**
	 * Two centred rectangles overlap when the distance between centres, doubled, is below the sum
	 * of the sizes on both axes. A at (0, 0) sized 2×2 and B at (1.5, 0) sized 1×1 give 3 < 3,
	 * which is false, so rectangles whose edges only touch do not count.
	 */
	private static boolean rectanglesOverlap(double ax, double ay, double aw, double ah,
			double bx, double by, double bw, double bh) {
		return Math.abs(ax - bx) * 2.0 < aw + bw && Math.abs(ay - by) * 2.0 < ah + bh;
	}

	/**
	 * A missing property is a script error rather than a default, since a size or position cannot
	 * be guessed.
	 */
	private static double propertyNumber(ZPEObject object, String name) {
		ZPEType property = object.getProperty(name);
		if (property == null) {
			throw new ZPERuntimeException("Sprite is missing its '" + name + "' property.");
		}
		return number(property);
	}

	/**
	 * Missing gives the default, while a property that exists but is not a boolean always reads as
	 * false.
	 */
	private static boolean booleanProperty(ZPEObject object, String name, boolean defaultValue) {
		ZPEType property = object.getProperty(name);
		return property == null ? defaultValue
				: property instanceof ZPEBoolean && ((ZPEBoolean) property).getValue();
	}

	/**
	 * Zoom is checked again at each draw, so a camera whose zoom property is zero or negative is
	 * refused here as well as in create_camera.
	 */
	private static GraphicsCameraObject camera(ZPEType value) {
		if (!(value instanceof GraphicsCameraObject)) {
			throw new ZPERuntimeException("Graphics drawing expects a Graphics camera object.");
		}
		GraphicsCameraObject camera = (GraphicsCameraObject) value;
		if (number(camera.getVariable("zoom")) <= 0.0) {
			throw new ZPERuntimeException("Graphics camera zoom must be positive.");
		}
		return camera;
	}

	/**
	 * Shifts by the camera centre, then scales: with camera x 2 and zoom 0.5, a world x of 3 maps
	 * to 0.5. Without a camera the value passes through.
	 */
	private static double worldX(double value, GraphicsCameraObject camera) {
		return camera == null ? value
				: (value - number(camera.getVariable("x")))
					* number(camera.getVariable("zoom"));
	}

	private static double worldY(double value, GraphicsCameraObject camera) {
		return camera == null ? value
				: (value - number(camera.getVariable("y")))
					* number(camera.getVariable("zoom"));
	}

	/**
	 * Lengths are only scaled, never shifted, because a size does not depend on where the camera
	 * is.
	 */
	private static double worldLength(double value, GraphicsCameraObject camera) {
		return camera == null ? value : value * number(camera.getVariable("zoom"));
	}

	/**
	 * Turns a colour string into three 0–255 channels, accepting six hex digits with or without a
	 * leading #.
	 */
	private static int[] parseColour(ZPEType colourValue) {
		// A null value falls back to a fixed colour string, while any other value is read through
		// toString with surrounding spaces removed.
		String colour = colourValue == null ? "#ffcc33" : colourValue.toString().trim();
		if (colour.startsWith("#")) {
			colour = colour.substring(1);
		}
		// Exactly six digits are required, so shorthand such as three-digit hex and eight-digit
		// values with alpha are rejected.
		if (colour.length() != 6) {
			throw new ZPERuntimeException("Sprite colour must be #RRGGBB.");
		}
		try {
			int rgb = Integer.parseInt(colour, 16);
			// Splits the parsed int into red, green and blue by shifting and masking each byte.
			return new int[] { (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff };
		} catch (NumberFormatException error) {
			throw new ZPERuntimeException("Sprite colour must be #RRGGBB.");
		}
	}

	private static final class key_down extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// The key is passed as the script's string; which key names are recognised is decided
			// by GraphicsKit.
			return new ZPEBoolean(GraphicsKit.isKeyDown((long) number(args[0]),
					args[1].toString()));
		}
		@Override public String manualHeader() {
			return "key_down ({number} window, {string} key)";
		}
		@Override public String manualEntry() {
			return "Returns whether a key is held in the graphics window. Supports WASD " +
					"and arrow keys.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class touching_colour extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Width and height are checked before the colour so that negative sizes are reported
			// first.
			double width = number(args[3]);
			double height = number(args[4]);
			if (width < 0.0 || height < 0.0) {
				throw new ZPERuntimeException("Graphics::Collision::touching_colour expects " +
						"non-negative sprite dimensions.");
			}
			// The colour is parsed here instead of through parseColour because a 0x prefix is also
			// allowed. Both prefixes are stripped in turn, and the result is kept as one packed
			// int.
			String colour = args[6].toString().trim();
			if (colour.startsWith("#")) {
				colour = colour.substring(1);
			}
			if (colour.startsWith("0x") || colour.startsWith("0X")) {
				colour = colour.substring(2);
			}
			// After the prefixes are removed, exactly six hex digits must remain.
			if (colour.length() != 6) {
				throw new ZPERuntimeException("Graphics::Collision::touching_colour expects " +
						"a colour like #29c2a3.");
			}
			try {
				// The handle, position, size and camera_y are passed unchanged to GraphicsKit,
				// which checks the pixels of its last drawn frame.
				int rgb = Integer.parseInt(colour, 16);
				return new ZPEBoolean(GraphicsKit.touchesColour((long) number(args[0]),
						number(args[1]), number(args[2]), width, height,
						number(args[5]), rgb));
			} catch (NumberFormatException error) {
				throw new ZPERuntimeException("Graphics::Collision::touching_colour received " +
						"an invalid colour.");
			}
		}
		@Override public String manualHeader() {
			return "touching_colour ({number} window, {number} x, {number} y, " +
					"{number} width, {number} height, {number} camera_y, {string} colour)";
		}
		@Override public String manualEntry() {
			return "Returns true when any pixel in a normalized sprite rectangle matches " +
					"the requested #RRGGBB colour in the most recently drawn frame. " +
					"Coordinates use the graphics world's -1 to 1 range.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class close extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Ends the window through GraphicsKit; later calls with the same handle go to
			// GraphicsKit as well, and this method does not check them.
			GraphicsKit.close((long) number(args[0]));
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() { return "close ({number} window)"; }
		@Override public String manualEntry() { return "Closes a graphics window."; }
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class end_frame extends GraphicsMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Presents what was drawn since begin_frame; touching_colour checks the most recently
			// drawn frame.
			GraphicsKit.endFrame((long) number(args[0]));
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() { return "end_frame ({number} window)"; }
		@Override public String manualEntry() {
			return "Presents the current programmer-defined frame.";
		}
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	/**
	 * Every numeric argument in this module goes through here. Numbers are read directly, and any
	 * other value is parsed from its text, so the string "2.5" also works.
	 */
	private static double number(ZPEType value) {
		if (value instanceof ZPENumber) {
			return ((ZPENumber) value).doubleValue();
		}
		// Text that does not parse as a double becomes a script error naming the value received.
		try {
			return Double.parseDouble(value.toString());
		} catch (NumberFormatException error) {
			throw new ZPERuntimeException("Graphics expected a number but received " + value + ".");
		}
	}
}
