/*
 * Reads typed values out of Gson JsonElement trees in four families. req demands a present value
 * of the exact JSON kind and throws otherwise. opt returns null or a caller default when the value
 * is missing or JSON null. parse also accepts a string holding the value as text, and soft coerces
 * between booleans, numbers and strings. The element-level methods hold all conversion logic; each
 * field and index overload of these accessors fetches the element and delegates to the element
 * method of the same family, while the plural methods wrap a JsonArray in a ConvertIterable whose
 * convert calls one element method per entry.
 */
package net.norrorio.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class GsonHelper{
	/**
	 * Null checks and primitive-kind checks in the class go through here, so they surface as an
	 * IllegalArgumentException with no message, while the numeric exactness and range checks
	 * further down throw NumberFormatException instead.
	 */
	private static void check(boolean condition){
		if(!condition)throw new IllegalArgumentException();
	}

	/**
	 * True whenever the key is present, including a member stored as JSON null, so use
	 * isNullOrUndefined when a null value should count as absent.
	 */
	public static boolean hasValue(JsonObject o,String name){
		return o.has(name);
	}
	/**
	 * Bounds test only; the element at a valid index may still be a JsonNull.
	 */
	public static boolean hasValue(JsonArray o,int i){
		return i>=0&&i<o.size();
	}

	/**
	 * Treats a Java null, which is what JsonObject.get returns for a missing key, and a JsonNull
	 * the same; every opt method decides between its null-or-default result and the conversion
	 * with this test.
	 */
	public static boolean isNullOrUndefined(JsonElement e){
		return e==null||e.isJsonNull();
	}
	public static boolean isNullOrUndefined(JsonObject o,String name){
		return isNullOrUndefined(o.get(name));
	}
	/**
	 * Bounds are tested first because JsonArray.get throws for an index outside 0..size-1; with
	 * this order an index of -1 or size gives true instead of an exception.
	 */
	public static boolean isNullOrUndefined(JsonArray o,int i){
		return !hasValue(o,i)||isNullOrUndefined(o.get(i));
	}


	/**
	 * Only null is checked here; any other non-object element, such as a string or number, passes
	 * the check and then fails on the cast with a ClassCastException.
	 */
	public static JsonObject reqObject(JsonElement e){
		check(!isNullOrUndefined(e));
		return (JsonObject)e;
	}
	/**
	 * Same rule as reqObject: null fails the check, any other non-array kind fails the cast.
	 */
	public static JsonArray reqArray(JsonElement e){
		check(!isNullOrUndefined(e));
		return (JsonArray)e;
	}
	/**
	 * Requires a string primitive: a number or boolean primitive fails the check instead of being
	 * converted, so 5 is rejected while "5" returns "5".
	 */
	public static String reqString(JsonElement e){
		check(!isNullOrUndefined(e)&&e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString());
		return e.getAsString();
	}
	public static int reqInt(JsonElement e){
		check(!isNullOrUndefined(e)&&e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber());
		// fractional and out-of-range values are rejected
		double d=e.getAsDouble();
		// Math.round yields a long that is compared back to the double; 3.0 rounds to 3 and
		// matches, 2.5 rounds to 3 and differs, so only whole numbers get past this step.
		long res=Math.round(d);
		if(res!=d)throw new NumberFormatException();
		// A whole number can still be too large: 3e9 passes the round test but exceeds
		// Integer.MAX_VALUE (2147483647), so it is rejected here before the narrowing cast could
		// wrap it.
		if(d>(double)Integer.MAX_VALUE||d<(double)Integer.MIN_VALUE)throw new NumberFormatException();
		return (int)res;
	}
	/**
	 * Unlike reqInt this goes through BigDecimal rather than double, so whole numbers above 2^53
	 * keep every digit.
	 */
	public static long reqLong(JsonElement e){
		check(!isNullOrUndefined(e)&&e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber());
		// read exactly: fractional and out-of-range values are rejected
		try{
			// longValueExact throws ArithmeticException when a nonzero fraction remains or the
			// value leaves the long range: 7.0 gives 7, while 7.5 or 9223372036854775808 throw,
			// and the catch rethrows as NumberFormatException to match reqInt.
			return e.getAsBigDecimal().longValueExact();
		}catch(ArithmeticException ex){
			throw new NumberFormatException();
		}
	}
	/**
	 * Accepts only the literals true and false; the string "true" and the number 1 both fail the
	 * check.
	 */
	public static boolean reqBoolean(JsonElement e){
		check(!isNullOrUndefined(e)&&e.isJsonPrimitive()&&e.getAsJsonPrimitive().isBoolean());
		return e.getAsBoolean();
	}
	/**
	 * Any number primitive is returned as read, with no range or exactness test.
	 */
	public static double reqDouble(JsonElement e){
		check(!isNullOrUndefined(e)&&e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber());
		return e.getAsDouble();
	}
	public static float reqFloat(JsonElement e){
		check(!isNullOrUndefined(e)&&e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber());
		// values out of the float range are rejected
		double d=e.getAsDouble();
		// A double beyond the float range casts to infinity, so 1e39 becomes
		// Float.POSITIVE_INFINITY and is rejected below; a double that was already infinite passes
		// through unchanged.
		float res=(float)d;
		if(Float.isInfinite(res)&&!Double.isInfinite(d))throw new NumberFormatException();
		return res;
	}

	/**
	 * Returns null only for a missing or JSON-null element; a present value of the wrong kind
	 * still throws from reqObject, so the opt family is not lenient about types.
	 */
	public static JsonObject optObject(JsonElement e){
		return isNullOrUndefined(e)?null:reqObject(e);
	}
	public static JsonArray optArray(JsonElement e){
		return isNullOrUndefined(e)?null:reqArray(e);
	}
	public static String optString(JsonElement e){
		return isNullOrUndefined(e)?null:reqString(e);
	}
	/**
	 * Boxed return type so that absence can be reported as null; unboxing the result without a
	 * null test throws NullPointerException.
	 */
	public static Integer optInt(JsonElement e){
		return isNullOrUndefined(e)?null:reqInt(e);
	}
	public static Long optLong(JsonElement e){
		return isNullOrUndefined(e)?null:reqLong(e);
	}
	public static Boolean optBoolean(JsonElement e){
		return isNullOrUndefined(e)?null:reqBoolean(e);
	}
	public static Double optDouble(JsonElement e){
		return isNullOrUndefined(e)?null:reqDouble(e);
	}
	public static Float optFloat(JsonElement e){
		return isNullOrUndefined(e)?null:reqFloat(e);
	}
	
	/**
	 * Same absence test as the one-argument form, but the caller's default replaces null and is
	 * returned as given, even when dflt itself is null.
	 */
	public static JsonObject optObject(JsonElement e,JsonObject dflt){
		return !isNullOrUndefined(e)?reqObject(e):dflt;
	}
	public static JsonArray optArray(JsonElement e,JsonArray dflt){
		return !isNullOrUndefined(e)?reqArray(e):dflt;
	}
	public static String optString(JsonElement e,String dflt){
		return !isNullOrUndefined(e)?reqString(e):dflt;
	}
	/**
	 * The primitive return with a default spares callers the null handling that the boxed
	 * optInt(JsonElement) needs.
	 */
	public static int optInt(JsonElement e,int dflt){
		return !isNullOrUndefined(e)?reqInt(e):dflt;
	}
	public static long optLong(JsonElement e,long dflt){
		return !isNullOrUndefined(e)?reqLong(e):dflt;
	}
	public static boolean optBoolean(JsonElement e,boolean dflt){
		return !isNullOrUndefined(e)?reqBoolean(e):dflt;
	}
	public static double optDouble(JsonElement e,double dflt){
		return !isNullOrUndefined(e)?reqDouble(e):dflt;
	}
	public static float optFloat(JsonElement e,float dflt){
		return !isNullOrUndefined(e)?reqFloat(e):dflt;
	}


	/**
	 * Only a string primitive is treated as embedded JSON text: the string {"a":1} becomes a
	 * JsonObject, while an object, array, number or boolean is returned unchanged. Malformed text
	 * makes JsonParser throw, and the text null parses to a JsonNull that the following req call
	 * rejects.
	 */
	private static JsonElement parseIfString(JsonElement e){
		check(!isNullOrUndefined(e));
		return e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()?new JsonParser().parse(e.getAsString()):e;
	}

	/**
	 * Accepts either a real object or a string holding one; the result still goes through
	 * reqObject, so a string containing an array or a number fails.
	 */
	public static JsonObject parseObject(JsonElement e){
		return reqObject(parseIfString(e));
	}
	public static JsonArray parseArray(JsonElement e){
		return reqArray(parseIfString(e));
	}
	/**
	 * There is no decoding step for strings: a string is returned as is and any other kind fails,
	 * exactly as in reqString.
	 */
	public static String parseString(JsonElement e){
		return reqString(e);
	}
	/**
	 * A string primitive is read as base-10 text by Integer.parseInt, which accepts "-42" but
	 * throws NumberFormatException for "4.0", " 42" or "2147483648". Other values take reqInt's
	 * exact number path, so a boolean fails the check.
	 */
	public static int parseInt(JsonElement e){
		check(!isNullOrUndefined(e));
		return e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()?Integer.parseInt(e.getAsString(),10):reqInt(e);
	}
	/**
	 * Same split as parseInt with Long.parseLong for strings, so "9007199254740993" is read
	 * exactly, and a number primitive goes through reqLong's BigDecimal path.
	 */
	public static long parseLong(JsonElement e){
		check(!isNullOrUndefined(e));
		return e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()?Long.parseLong(e.getAsString(),10):reqLong(e);
	}
	/**
	 * Boolean.parseBoolean never throws: only "true" in any letter case gives true, so "yes", "1"
	 * and "" all give false. A number primitive fails reqBoolean's check.
	 */
	public static boolean parseBoolean(JsonElement e){
		check(!isNullOrUndefined(e));
		return e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()?Boolean.parseBoolean(e.getAsString()):reqBoolean(e);
	}
	/**
	 * Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
	 * "Infinity", so strings are read more loosely here than in parseInt.
	 */
	public static double parseDouble(JsonElement e){
		check(!isNullOrUndefined(e));
		return e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()?Double.parseDouble(e.getAsString()):reqDouble(e);
	}
	/**
	 * The string path uses Float.parseFloat, which turns out-of-range text such as "1e39" into
	 * infinity, while a number primitive goes through reqFloat's range check and throws for the
	 * same value.
	 */
	public static float parseFloat(JsonElement e){
		check(!isNullOrUndefined(e));
		return e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()?Float.parseFloat(e.getAsString()):reqFloat(e);
	}

	
	/**
	 * The string "null" is not a JsonNull, so it skips the null result here and reaches
	 * parseObject, where it parses to JSON null and fails with IllegalArgumentException.
	 */
	public static JsonObject optParseObject(JsonElement e){
		return isNullOrUndefined(e)?null:parseObject(e);
	}
	public static JsonArray optParseArray(JsonElement e){
		return isNullOrUndefined(e)?null:parseArray(e);
	}
	public static String optParseString(JsonElement e){
		return isNullOrUndefined(e)?null:parseString(e);
	}
	/**
	 * An empty string counts as present, so it is passed to parseInt and throws
	 * NumberFormatException rather than giving null.
	 */
	public static Integer optParseInt(JsonElement e){
		return isNullOrUndefined(e)?null:parseInt(e);
	}
	public static Long optParseLong(JsonElement e){
		return isNullOrUndefined(e)?null:parseLong(e);
	}
	public static Boolean optParseBoolean(JsonElement e){
		return isNullOrUndefined(e)?null:parseBoolean(e);
	}
	public static Double optParseDouble(JsonElement e){
		return isNullOrUndefined(e)?null:parseDouble(e);
	}
	public static Float optParseFloat(JsonElement e){
		return isNullOrUndefined(e)?null:parseFloat(e);
	}
	
	/**
	 * dflt is used only for a missing or JSON-null element; an unparseable string still throws
	 * instead of falling back to the default.
	 */
	public static JsonObject optParseObject(JsonElement e,JsonObject dflt){
		return !isNullOrUndefined(e)?parseObject(e):dflt;
	}
	public static JsonArray optParseArray(JsonElement e,JsonArray dflt){
		return !isNullOrUndefined(e)?parseArray(e):dflt;
	}
	public static String optParseString(JsonElement e,String dflt){
		return !isNullOrUndefined(e)?parseString(e):dflt;
	}
	/**
	 * For example, a JSON null gives dflt, while "12" and 12 both give 12.
	 */
	public static int optParseInt(JsonElement e,int dflt){
		return !isNullOrUndefined(e)?parseInt(e):dflt;
	}
	public static long optParseLong(JsonElement e,long dflt){
		return !isNullOrUndefined(e)?parseLong(e):dflt;
	}
	public static boolean optParseBoolean(JsonElement e,boolean dflt){
		return !isNullOrUndefined(e)?parseBoolean(e):dflt;
	}
	public static double optParseDouble(JsonElement e,double dflt){
		return !isNullOrUndefined(e)?parseDouble(e):dflt;
	}
	public static float optParseFloat(JsonElement e,float dflt){
		return !isNullOrUndefined(e)?parseFloat(e):dflt;
	}


	/**
	 * Objects and arrays have no looser reading than the parse family, so the soft forms delegate
	 * to parseObject and parseArray.
	 */
	public static JsonObject softObject(JsonElement e){
		return parseObject(e);
	}
	public static JsonArray softArray(JsonElement e){
		return parseArray(e);
	}
	/**
	 * Any non-null element gives text: a primitive yields its own text, so 1.5 gives "1.5" and
	 * true gives "true", while an object or array yields its compact JSON serialization from
	 * toString.
	 */
	public static String softString(JsonElement e){
		check(!isNullOrUndefined(e));
		return e.isJsonPrimitive()?e.getAsString():e.toString();
	}
	/**
	 * Booleans become 1 or 0, number primitives are read through Gson's getAsInt with none of
	 * reqInt's exactness checks, and strings are trimmed and parsed; objects and arrays throw
	 * NumberFormatException.
	 */
	public static int softInt(JsonElement e){
		check(!isNullOrUndefined(e));
		int i;
		if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isBoolean())
			i=e.getAsBoolean()?1:0;
		else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber())
			i=e.getAsInt();
		else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()){
			String s=e.getAsString().trim();
			// The text is parsed as a double and then cast, so " 2.9 " gives 2 and "-2.9" gives
			// -2, and by Java's narrowing rules "1e10" saturates to Integer.MAX_VALUE and "NaN"
			// gives 0.
			i=(int)Double.parseDouble(s);
		}else throw new NumberFormatException();
		return i;
	}
	/**
	 * Same three-way coercion as softInt, into a long.
	 */
	public static long softLong(JsonElement e){
		check(!isNullOrUndefined(e));
		long l;
		if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isBoolean())
			l=e.getAsBoolean()?1:0;
		else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber())
			l=e.getAsLong();
		else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()){
			String s=e.getAsString().trim();
			try{
				// Long.parseLong is tried first so that long text like "9007199254740993" keeps
				// full precision. Only when it fails is the text read again as a double, giving 1
				// for "1.5" and 1000 for "1e3"; text that is neither throws from
				// Double.parseDouble.
				l=Long.parseLong(s);
			}catch(NumberFormatException ex){
				l=(long)Double.parseDouble(s);
			}
		}else throw new NumberFormatException();
		return l;
	}
	/**
	 * Same coercion as softInt, into a float.
	 */
	public static float softFloat(JsonElement e){
		check(!isNullOrUndefined(e));
		float f;
		if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isBoolean())
			f=e.getAsBoolean()?1:0;
		else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber())
			f=e.getAsFloat();
		else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()){
			String s=e.getAsString().trim();
			// Because the text is parsed as a double and then cast, "1e39" becomes infinity here
			// instead of being rejected as it would be in reqFloat.
			f=(float)Double.parseDouble(s);
		}else throw new NumberFormatException();
		return f;
	}
	/**
	 * Same coercion as softInt with no narrowing, so a number primitive keeps its double value and
	 * true gives 1.0.
	 */
	public static double softDouble(JsonElement e){
		check(!isNullOrUndefined(e));
		double d;
		if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isBoolean())
			d=e.getAsBoolean()?1:0;
		else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber())
			d=e.getAsDouble();
		else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()){
			String s=e.getAsString().trim();
			d=Double.parseDouble(s);
		}else throw new NumberFormatException();
		return d;
	}
	public static boolean softBoolean(JsonElement e){
		check(!isNullOrUndefined(e));
		boolean res;
		if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isBoolean()){
			res=e.getAsBoolean();
		}else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber()){
			// Any nonzero number is true, including negatives and fractions such as -0.5; only 0
			// and -0.0 give false.
			res=e.getAsDouble()!=0;
		}else if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()){
			String s=e.getAsString().trim();
			try{
				// Numeric text is tried first, so "0" and "0.0" give false and "2" gives true.
				// Only when the text is not a number does Boolean.parseBoolean decide, giving true
				// for "TRUE" and false for "yes" or an empty string.
				res=Double.parseDouble(s)!=0;
			}catch(NumberFormatException ex){
				res=Boolean.parseBoolean(s);
			}
		}else res=e.getAsBoolean(); //probably runtime error
		return res;
	}

	/**
	 * Null or JSON null gives null; any present value goes through the soft coercion.
	 */
	public static JsonObject optSoftObject(JsonElement e){
		return isNullOrUndefined(e)?null:softObject(e);
	}
	public static JsonArray optSoftArray(JsonElement e){
		return isNullOrUndefined(e)?null:softArray(e);
	}
	public static String optSoftString(JsonElement e){
		return isNullOrUndefined(e)?null:softString(e);
	}
	/**
	 * An empty string counts as present, so it reaches softInt and throws from Double.parseDouble
	 * instead of giving null.
	 */
	public static Integer optSoftInt(JsonElement e){
		return isNullOrUndefined(e)?null:softInt(e);
	}
	public static Long optSoftLong(JsonElement e){
		return isNullOrUndefined(e)?null:softLong(e);
	}
	public static Boolean optSoftBoolean(JsonElement e){
		return isNullOrUndefined(e)?null:softBoolean(e);
	}
	public static Double optSoftDouble(JsonElement e){
		return isNullOrUndefined(e)?null:softDouble(e);
	}
	public static Float optSoftFloat(JsonElement e){
		return isNullOrUndefined(e)?null:softFloat(e);
	}
	
	/**
	 * dflt replaces only a missing or JSON-null element; a value that cannot be coerced still
	 * throws.
	 */
	public static JsonObject optSoftObject(JsonElement e,JsonObject dflt){
		return !isNullOrUndefined(e)?softObject(e):dflt;
	}
	public static JsonArray optSoftArray(JsonElement e,JsonArray dflt){
		return !isNullOrUndefined(e)?softArray(e):dflt;
	}
	public static String optSoftString(JsonElement e,String dflt){
		return !isNullOrUndefined(e)?softString(e):dflt;
	}
	public static int optSoftInt(JsonElement e,int dflt){
		return !isNullOrUndefined(e)?softInt(e):dflt;
	}
	public static long optSoftLong(JsonElement e,long dflt){
		return !isNullOrUndefined(e)?softLong(e):dflt;
	}
	public static boolean optSoftBoolean(JsonElement e,boolean dflt){
		return !isNullOrUndefined(e)?softBoolean(e):dflt;
	}
	public static double optSoftDouble(JsonElement e,double dflt){
		return !isNullOrUndefined(e)?softDouble(e):dflt;
	}
	public static float optSoftFloat(JsonElement e,float dflt){
		return !isNullOrUndefined(e)?softFloat(e):dflt;
	}


	
	/**
	 * JsonObject.get returns null for a missing key, so an absent member takes the same path as
	 * JSON null and fails reqObject's check.
	 */
	public static JsonObject reqObject(JsonObject o,String name){
		return reqObject(o.get(name));
	}
	/**
	 * a.get(i) is called directly, so i must lie within 0..size-1; unlike
	 * isNullOrUndefined(JsonArray,int), an index out of range throws here rather than counting as
	 * absent.
	 */
	public static JsonObject reqObject(JsonArray a,int i){
		return reqObject(a.get(i));
	}
	public static JsonArray reqArray(JsonObject o,String name){
		return reqArray(o.get(name));
	}
	public static JsonArray reqArray(JsonArray a,int i){
		return reqArray(a.get(i));
	}
	public static String reqString(JsonObject o,String name){
		return reqString(o.get(name));
	}
	public static String reqString(JsonArray a,int i){
		return reqString(a.get(i));
	}
	/**
	 * Accepts {"n":5} and {"n":5.0} alike; {"n":5.5} and {"n":"5"} throw.
	 */
	public static int reqInt(JsonObject o,String name){
		return reqInt(o.get(name));
	}
	public static int reqInt(JsonArray a,int i){
		return reqInt(a.get(i));
	}
	public static long reqLong(JsonObject o,String name){
		return reqLong(o.get(name));
	}
	public static long reqLong(JsonArray a,int i){
		return reqLong(a.get(i));
	}
	public static boolean reqBoolean(JsonObject o,String name){
		return reqBoolean(o.get(name));
	}
	public static boolean reqBoolean(JsonArray a,int i){
		return reqBoolean(a.get(i));
	}
	public static double reqDouble(JsonObject o,String name){
		return reqDouble(o.get(name));
	}
	public static double reqDouble(JsonArray a,int i){
		return reqDouble(a.get(i));
	}
	public static float reqFloat(JsonObject o,String name){
		return reqFloat(o.get(name));
	}
	public static float reqFloat(JsonArray a,int i){
		return reqFloat(a.get(i));
	}
	
	/**
	 * A missing key yields null from o.get, which optObject turns into a null result, so callers
	 * need not test hasValue first.
	 */
	public static JsonObject optObject(JsonObject o,String name){
		return optObject(o.get(name));
	}
	/**
	 * As with the req index forms, the index must be in range; only a JSON-null entry yields null.
	 */
	public static JsonObject optObject(JsonArray a,int i){
		return optObject(a.get(i));
	}
	public static JsonArray optArray(JsonObject o,String name){
		return optArray(o.get(name));
	}
	public static JsonArray optArray(JsonArray a,int i){
		return optArray(a.get(i));
	}
	public static String optString(JsonObject o,String name){
		return optString(o.get(name));
	}
	public static String optString(JsonArray a,int i){
		return optString(a.get(i));
	}
	public static Integer optInt(JsonObject o,String name){
		return optInt(o.get(name));
	}
	public static Integer optInt(JsonArray a,int i){
		return optInt(a.get(i));
	}
	public static Long optLong(JsonObject o,String name){
		return optLong(o.get(name));
	}
	public static Long optLong(JsonArray a,int i){
		return optLong(a.get(i));
	}
	public static Boolean optBoolean(JsonObject o,String name){
		return optBoolean(o.get(name));
	}
	public static Boolean optBoolean(JsonArray a,int i){
		return optBoolean(a.get(i));
	}
	public static Double optDouble(JsonObject o,String name){
		return optDouble(o.get(name));
	}
	public static Double optDouble(JsonArray a,int i){
		return optDouble(a.get(i));
	}
	public static Float optFloat(JsonObject o,String name){
		return optFloat(o.get(name));
	}
	public static Float optFloat(JsonArray a,int i){
		return optFloat(a.get(i));
	}
	
	/**
	 * The default covers both a missing key and a member holding JSON null.
	 */
	public static JsonObject optObject(JsonObject o,String name,JsonObject dflt){
		return optObject(o.get(name),dflt);
	}
	public static JsonObject optObject(JsonArray a,int i,JsonObject dflt){
		return optObject(a.get(i),dflt);
	}
	public static JsonArray optArray(JsonObject o,String name,JsonArray dflt){
		return optArray(o.get(name),dflt);
	}
	public static JsonArray optArray(JsonArray a,int i,JsonArray dflt){
		return optArray(a.get(i),dflt);
	}
	public static String optString(JsonObject o,String name,String dflt){
		return optString(o.get(name),dflt);
	}
	public static String optString(JsonArray a,int i,String dflt){
		return optString(a.get(i),dflt);
	}
	public static int optInt(JsonObject o,String name,int dflt){
		return optInt(o.get(name),dflt);
	}
	public static int optInt(JsonArray a,int i,int dflt){
		return optInt(a.get(i),dflt);
	}
	public static long optLong(JsonObject o,String name,long dflt){
		return optLong(o.get(name),dflt);
	}
	public static long optLong(JsonArray a,int i,long dflt){
		return optLong(a.get(i),dflt);
	}
	public static boolean optBoolean(JsonObject o,String name,boolean dflt){
		return optBoolean(o.get(name),dflt);
	}
	public static boolean optBoolean(JsonArray a,int i,boolean dflt){
		return optBoolean(a.get(i),dflt);
	}
	public static double optDouble(JsonObject o,String name,double dflt){
		return optDouble(o.get(name),dflt);
	}
	public static double optDouble(JsonArray a,int i,double dflt){
		return optDouble(a.get(i),dflt);
	}
	public static float optFloat(JsonObject o,String name,float dflt){
		return optFloat(o.get(name),dflt);
	}
	public static float optFloat(JsonArray a,int i,float dflt){
		return optFloat(a.get(i),dflt);
	}

	/**
	 * The member may hold either a nested object or a string of JSON text; both give a JsonObject.
	 */
	public static JsonObject parseObject(JsonObject o,String name){
		return parseObject(o.get(name));
	}
	public static JsonObject parseObject(JsonArray a,int i){
		return parseObject(a.get(i));
	}
	public static JsonArray parseArray(JsonObject o,String name){
		return parseArray(o.get(name));
	}
	public static JsonArray parseArray(JsonArray a,int i){
		return parseArray(a.get(i));
	}
	public static String parseString(JsonObject o,String name){
		return parseString(o.get(name));
	}
	public static String parseString(JsonArray a,int i){
		return parseString(a.get(i));
	}
	/**
	 * Accepts {"n":42} and {"n":"42"} alike, while {"n":"4.2"} throws NumberFormatException.
	 */
	public static int parseInt(JsonObject o,String name){
		return parseInt(o.get(name));
	}
	public static int parseInt(JsonArray a,int i){
		return parseInt(a.get(i));
	}
	public static long parseLong(JsonObject o,String name){
		return parseLong(o.get(name));
	}
	public static long parseLong(JsonArray a,int i){
		return parseLong(a.get(i));
	}
	public static boolean parseBoolean(JsonObject o,String name){
		return parseBoolean(o.get(name));
	}
	public static boolean parseBoolean(JsonArray a,int i){
		return parseBoolean(a.get(i));
	}
	public static double parseDouble(JsonObject o,String name){
		return parseDouble(o.get(name));
	}
	public static double parseDouble(JsonArray a,int i){
		return parseDouble(a.get(i));
	}
	public static float parseFloat(JsonObject o,String name){
		return parseFloat(o.get(name));
	}
	public static float parseFloat(JsonArray a,int i){
		return parseFloat(a.get(i));
	}
	
	/**
	 * A missing key or JSON null gives null; a present string is still parsed and may throw.
	 */
	public static JsonObject optParseObject(JsonObject o,String name){
		return optParseObject(o.get(name));
	}
	public static JsonObject optParseObject(JsonArray a,int i){
		return optParseObject(a.get(i));
	}
	public static JsonArray optParseArray(JsonObject o,String name){
		return optParseArray(o.get(name));
	}
	public static JsonArray optParseArray(JsonArray a,int i){
		return optParseArray(a.get(i));
	}
	public static String optParseString(JsonObject o,String name){
		return optParseString(o.get(name));
	}
	public static String optParseString(JsonArray a,int i){
		return optParseString(a.get(i));
	}
	public static Integer optParseInt(JsonObject o,String name){
		return optParseInt(o.get(name));
	}
	public static Integer optParseInt(JsonArray a,int i){
		return optParseInt(a.get(i));
	}
	public static Long optParseLong(JsonObject o,String name){
		return optParseLong(o.get(name));
	}
	public static Long optParseLong(JsonArray a,int i){
		return optParseLong(a.get(i));
	}
	public static Boolean optParseBoolean(JsonObject o,String name){
		return optParseBoolean(o.get(name));
	}
	public static Boolean optParseBoolean(JsonArray a,int i){
		return optParseBoolean(a.get(i));
	}
	public static Double optParseDouble(JsonObject o,String name){
		return optParseDouble(o.get(name));
	}
	public static Double optParseDouble(JsonArray a,int i){
		return optParseDouble(a.get(i));
	}
	public static Float optParseFloat(JsonObject o,String name){
		return optParseFloat(o.get(name));
	}
	public static Float optParseFloat(JsonArray a,int i){
		return optParseFloat(a.get(i));
	}
	
	/**
	 * dflt replaces only a missing or JSON-null member, never a parse failure.
	 */
	public static JsonObject optParseObject(JsonObject o,String name,JsonObject dflt){
		return optParseObject(o.get(name),dflt);
	}
	public static JsonObject optParseObject(JsonArray a,int i,JsonObject dflt){
		return optParseObject(a.get(i),dflt);
	}
	public static JsonArray optParseArray(JsonObject o,String name,JsonArray dflt){
		return optParseArray(o.get(name),dflt);
	}
	public static JsonArray optParseArray(JsonArray a,int i,JsonArray dflt){
		return optParseArray(a.get(i),dflt);
	}
	public static String optParseString(JsonObject o,String name,String dflt){
		return optParseString(o.get(name),dflt);
	}
	public static String optParseString(JsonArray a,int i,String dflt){
		return optParseString(a.get(i),dflt);
	}
	public static int optParseInt(JsonObject o,String name,int dflt){
		return optParseInt(o.get(name),dflt);
	}
	public static int optParseInt(JsonArray a,int i,int dflt){
		return optParseInt(a.get(i),dflt);
	}
	public static long optParseLong(JsonObject o,String name,long dflt){
		return optParseLong(o.get(name),dflt);
	}
	public static long optParseLong(JsonArray a,int i,long dflt){
		return optParseLong(a.get(i),dflt);
	}
	public static boolean optParseBoolean(JsonObject o,String name,boolean dflt){
		return optParseBoolean(o.get(name),dflt);
	}
	public static boolean optParseBoolean(JsonArray a,int i,boolean dflt){
		return optParseBoolean(a.get(i),dflt);
	}
	public static double optParseDouble(JsonObject o,String name,double dflt){
		return optParseDouble(o.get(name),dflt);
	}
	public static double optParseDouble(JsonArray a,int i,double dflt){
		return optParseDouble(a.get(i),dflt);
	}
	public static float optParseFloat(JsonObject o,String name,float dflt){
		return optParseFloat(o.get(name),dflt);
	}
	public static float optParseFloat(JsonArray a,int i,float dflt){
		return optParseFloat(a.get(i),dflt);
	}

	/**
	 * Field and index forms for the soft family pass the fetched element straight to the element
	 * method, so the coercion rules above apply unchanged.
	 */
	public static JsonObject softObject(JsonObject o,String name){
		return softObject(o.get(name));
	}
	public static JsonObject softObject(JsonArray a,int i){
		return softObject(a.get(i));
	}
	public static JsonArray softArray(JsonObject o,String name){
		return softArray(o.get(name));
	}
	public static JsonArray softArray(JsonArray a,int i){
		return softArray(a.get(i));
	}
	public static String softString(JsonObject o,String name){
		return softString(o.get(name));
	}
	public static String softString(JsonArray a,int i){
		return softString(a.get(i));
	}
	/**
	 * For example, {"n":true} gives 1 and {"n":"7.9"} gives 7.
	 */
	public static int softInt(JsonObject o,String name){
		return softInt(o.get(name));
	}
	public static int softInt(JsonArray a,int i){
		return softInt(a.get(i));
	}
	public static long softLong(JsonObject o,String name){
		return softLong(o.get(name));
	}
	public static long softLong(JsonArray a,int i){
		return softLong(a.get(i));
	}
	public static boolean softBoolean(JsonObject o,String name){
		return softBoolean(o.get(name));
	}
	public static boolean softBoolean(JsonArray a,int i){
		return softBoolean(a.get(i));
	}
	public static double softDouble(JsonObject o,String name){
		return softDouble(o.get(name));
	}
	public static double softDouble(JsonArray a,int i){
		return softDouble(a.get(i));
	}
	public static float softFloat(JsonObject o,String name){
		return softFloat(o.get(name));
	}
	public static float softFloat(JsonArray a,int i){
		return softFloat(a.get(i));
	}
	
	/**
	 * A missing key or JSON null gives null; any present value is coerced.
	 */
	public static JsonObject optSoftObject(JsonObject o,String name){
		return optSoftObject(o.get(name));
	}
	public static JsonObject optSoftObject(JsonArray a,int i){
		return optSoftObject(a.get(i));
	}
	public static JsonArray optSoftArray(JsonObject o,String name){
		return optSoftArray(o.get(name));
	}
	public static JsonArray optSoftArray(JsonArray a,int i){
		return optSoftArray(a.get(i));
	}
	public static String optSoftString(JsonObject o,String name){
		return optSoftString(o.get(name));
	}
	public static String optSoftString(JsonArray a,int i){
		return optSoftString(a.get(i));
	}
	public static Integer optSoftInt(JsonObject o,String name){
		return optSoftInt(o.get(name));
	}
	public static Integer optSoftInt(JsonArray a,int i){
		return optSoftInt(a.get(i));
	}
	public static Long optSoftLong(JsonObject o,String name){
		return optSoftLong(o.get(name));
	}
	public static Long optSoftLong(JsonArray a,int i){
		return optSoftLong(a.get(i));
	}
	public static Boolean optSoftBoolean(JsonObject o,String name){
		return optSoftBoolean(o.get(name));
	}
	public static Boolean optSoftBoolean(JsonArray a,int i){
		return optSoftBoolean(a.get(i));
	}
	public static Double optSoftDouble(JsonObject o,String name){
		return optSoftDouble(o.get(name));
	}
	public static Double optSoftDouble(JsonArray a,int i){
		return optSoftDouble(a.get(i));
	}
	public static Float optSoftFloat(JsonObject o,String name){
		return optSoftFloat(o.get(name));
	}
	public static Float optSoftFloat(JsonArray a,int i){
		return optSoftFloat(a.get(i));
	}
	
	/**
	 * dflt replaces only a missing or JSON-null member; a value that cannot be coerced still
	 * throws.
	 */
	public static JsonObject optSoftObject(JsonObject o,String name,JsonObject dflt){
		return optSoftObject(o.get(name),dflt);
	}
	public static JsonObject optSoftObject(JsonArray a,int i,JsonObject dflt){
		return optSoftObject(a.get(i),dflt);
	}
	public static JsonArray optSoftArray(JsonObject o,String name,JsonArray dflt){
		return optSoftArray(o.get(name),dflt);
	}
	public static JsonArray optSoftArray(JsonArray a,int i,JsonArray dflt){
		return optSoftArray(a.get(i),dflt);
	}
	public static String optSoftString(JsonObject o,String name,String dflt){
		return optSoftString(o.get(name),dflt);
	}
	public static String optSoftString(JsonArray a,int i,String dflt){
		return optSoftString(a.get(i),dflt);
	}
	public static int optSoftInt(JsonObject o,String name,int dflt){
		return optSoftInt(o.get(name),dflt);
	}
	public static int optSoftInt(JsonArray a,int i,int dflt){
		return optSoftInt(a.get(i),dflt);
	}
	public static long optSoftLong(JsonObject o,String name,long dflt){
		return optSoftLong(o.get(name),dflt);
	}
	public static long optSoftLong(JsonArray a,int i,long dflt){
		return optSoftLong(a.get(i),dflt);
	}
	public static boolean optSoftBoolean(JsonObject o,String name,boolean dflt){
		return optSoftBoolean(o.get(name),dflt);
	}
	public static boolean optSoftBoolean(JsonArray a,int i,boolean dflt){
		return optSoftBoolean(a.get(i),dflt);
	}
	public static double optSoftDouble(JsonObject o,String name,double dflt){
		return optSoftDouble(o.get(name),dflt);
	}
	public static double optSoftDouble(JsonArray a,int i,double dflt){
		return optSoftDouble(a.get(i),dflt);
	}
	public static float optSoftFloat(JsonObject o,String name,float dflt){
		return optSoftFloat(o.get(name),dflt);
	}
	public static float optSoftFloat(JsonArray a,int i,float dflt){
		return optSoftFloat(a.get(i),dflt);
	}
	
	/**
	 * Returns null, not an empty iterable, for a null array. Each entry is passed to reqObject by
	 * the anonymous ConvertIterable's convert, so a JSON-null entry throws
	 * IllegalArgumentException when that entry is converted.
	 */
	public static Iterable<JsonObject> objects(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonObject>(o){
			@Override protected JsonObject convert(JsonElement e){
				return reqObject(e);
			}
		};
	}
	public static Iterable<JsonArray> arrays(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonArray>(o){
			@Override protected JsonArray convert(JsonElement e){
				return reqArray(e);
			}
		};
	}
	public static Iterable<String> strings(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,String>(o){
			@Override protected String convert(JsonElement e){
				return reqString(e);
			}
		};
	}
	/**
	 * Each entry must be an exact whole number within the int range; [1,2.5] fails on the second
	 * entry.
	 */
	public static Iterable<Integer> ints(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Integer>(o){
			@Override protected Integer convert(JsonElement e){
				return reqInt(e);
			}
		};
	}
	public static Iterable<Long> longs(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Long>(o){
			@Override protected Long convert(JsonElement e){
				return reqLong(e);
			}
		};
	}
	public static Iterable<Boolean> booleans(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Boolean>(o){
			@Override protected Boolean convert(JsonElement e){
				return reqBoolean(e);
			}
		};
	}
	public static Iterable<Double> doubles(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Double>(o){
			@Override protected Double convert(JsonElement e){
				return reqDouble(e);
			}
		};
	}
	public static Iterable<Float> floats(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Float>(o){
			@Override protected Float convert(JsonElement e){
				return reqFloat(e);
			}
		};
	}
	
	/**
	 * opt form: null or JSON-null entries become null values in the sequence instead of throwing,
	 * while entries of the wrong kind still throw.
	 */
	public static Iterable<JsonObject> optObjects(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonObject>(o){
			@Override protected JsonObject convert(JsonElement e){
				return optObject(e);
			}
		};
	}
	public static Iterable<JsonArray> optArrays(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonArray>(o){
			@Override protected JsonArray convert(JsonElement e){
				return optArray(e);
			}
		};
	}
	public static Iterable<String> optStrings(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,String>(o){
			@Override protected String convert(JsonElement e){
				return optString(e);
			}
		};
	}
	/**
	 * The values are boxed and may be null, so unboxing them without a test throws
	 * NullPointerException.
	 */
	public static Iterable<Integer> optInts(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Integer>(o){
			@Override protected Integer convert(JsonElement e){
				return optInt(e);
			}
		};
	}
	public static Iterable<Long> optLongs(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Long>(o){
			@Override protected Long convert(JsonElement e){
				return optLong(e);
			}
		};
	}
	public static Iterable<Boolean> optBooleans(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Boolean>(o){
			@Override protected Boolean convert(JsonElement e){
				return optBoolean(e);
			}
		};
	}
	public static Iterable<Double> optDoubles(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Double>(o){
			@Override protected Double convert(JsonElement e){
				return optDouble(e);
			}
		};
	}
	public static Iterable<Float> optFloats(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Float>(o){
			@Override protected Float convert(JsonElement e){
				return optFloat(e);
			}
		};
	}

	/**
	 * Each entry may be a real value or a string of text; for example [1,"2"] read through
	 * parseInts yields 1 and 2.
	 */
	public static Iterable<JsonObject> parseObjects(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonObject>(o){
			@Override protected JsonObject convert(JsonElement e){
				return parseObject(e);
			}
		};
	}
	public static Iterable<JsonArray> parseArrays(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonArray>(o){
			@Override protected JsonArray convert(JsonElement e){
				return parseArray(e);
			}
		};
	}
	public static Iterable<String> parseStrings(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,String>(o){
			@Override protected String convert(JsonElement e){
				return parseString(e);
			}
		};
	}
	public static Iterable<Integer> parseInts(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Integer>(o){
			@Override protected Integer convert(JsonElement e){
				return parseInt(e);
			}
		};
	}
	public static Iterable<Long> parseLongs(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Long>(o){
			@Override protected Long convert(JsonElement e){
				return parseLong(e);
			}
		};
	}
	public static Iterable<Boolean> parseBooleans(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Boolean>(o){
			@Override protected Boolean convert(JsonElement e){
				return parseBoolean(e);
			}
		};
	}
	/**
	 * Strings go through Float.parseFloat and number primitives through reqFloat, as in
	 * parseFloat.
	 */
	public static Iterable<Float> parseFloats(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Float>(o){
			@Override protected Float convert(JsonElement e){
				return parseFloat(e);
			}
		};
	}
	public static Iterable<Double> parseDoubles(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Double>(o){
			@Override protected Double convert(JsonElement e){
				return parseDouble(e);
			}
		};
	}

	/**
	 * Combines both rules: JSON-null entries become null and string entries are parsed.
	 */
	public static Iterable<JsonObject> optParseObjects(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonObject>(o){
			@Override protected JsonObject convert(JsonElement e){
				return optParseObject(e);
			}
		};
	}
	public static Iterable<JsonArray> optParseArrays(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonArray>(o){
			@Override protected JsonArray convert(JsonElement e){
				return optParseArray(e);
			}
		};
	}
	public static Iterable<String> optParseStrings(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,String>(o){
			@Override protected String convert(JsonElement e){
				return optParseString(e);
			}
		};
	}
	public static Iterable<Integer> optParseInts(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Integer>(o){
			@Override protected Integer convert(JsonElement e){
				return optParseInt(e);
			}
		};
	}
	public static Iterable<Long> optParseLongs(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Long>(o){
			@Override protected Long convert(JsonElement e){
				return optParseLong(e);
			}
		};
	}
	public static Iterable<Boolean> optParseBooleans(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Boolean>(o){
			@Override protected Boolean convert(JsonElement e){
				return optParseBoolean(e);
			}
		};
	}
	public static Iterable<Float> optParseFloats(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Float>(o){
			@Override protected Float convert(JsonElement e){
				return optParseFloat(e);
			}
		};
	}
	public static Iterable<Double> optParseDoubles(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Double>(o){
			@Override protected Double convert(JsonElement e){
				return optParseDouble(e);
			}
		};
	}

	/**
	 * Each entry is coerced on its own; for example [true,"3.7",2] read through softInts yields 1,
	 * 3 and 2.
	 */
	public static Iterable<JsonObject> softObjects(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonObject>(o){
			@Override protected JsonObject convert(JsonElement e){
				return softObject(e);
			}
		};
	}
	public static Iterable<JsonArray> softArrays(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonArray>(o){
			@Override protected JsonArray convert(JsonElement e){
				return softArray(e);
			}
		};
	}
	public static Iterable<String> softStrings(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,String>(o){
			@Override protected String convert(JsonElement e){
				return softString(e);
			}
		};
	}
	public static Iterable<Integer> softInts(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Integer>(o){
			@Override protected Integer convert(JsonElement e){
				return softInt(e);
			}
		};
	}
	public static Iterable<Long> softLongs(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Long>(o){
			@Override protected Long convert(JsonElement e){
				return softLong(e);
			}
		};
	}
	/**
	 * Entries follow softBoolean, so [0,"yes","2"] yields false, false and true.
	 */
	public static Iterable<Boolean> softBooleans(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Boolean>(o){
			@Override protected Boolean convert(JsonElement e){
				return softBoolean(e);
			}
		};
	}
	public static Iterable<Float> softFloats(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Float>(o){
			@Override protected Float convert(JsonElement e){
				return softFloat(e);
			}
		};
	}
	public static Iterable<Double> softDoubles(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Double>(o){
			@Override protected Double convert(JsonElement e){
				return softDouble(e);
			}
		};
	}

	/**
	 * Null or JSON-null entries become null; other entries are coerced as in the soft element
	 * methods.
	 */
	public static Iterable<JsonObject> optSoftObjects(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonObject>(o){
			@Override protected JsonObject convert(JsonElement e){
				return optSoftObject(e);
			}
		};
	}
	public static Iterable<JsonArray> optSoftArrays(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,JsonArray>(o){
			@Override protected JsonArray convert(JsonElement e){
				return optSoftArray(e);
			}
		};
	}
	public static Iterable<String> optSoftStrings(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,String>(o){
			@Override protected String convert(JsonElement e){
				return optSoftString(e);
			}
		};
	}
	/**
	 * For example [null,"4"] yields null and 4.
	 */
	public static Iterable<Integer> optSoftInts(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Integer>(o){
			@Override protected Integer convert(JsonElement e){
				return optSoftInt(e);
			}
		};
	}
	public static Iterable<Long> optSoftLongs(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Long>(o){
			@Override protected Long convert(JsonElement e){
				return optSoftLong(e);
			}
		};
	}
	public static Iterable<Boolean> optSoftBooleans(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Boolean>(o){
			@Override protected Boolean convert(JsonElement e){
				return optSoftBoolean(e);
			}
		};
	}
	public static Iterable<Float> optSoftFloats(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Float>(o){
			@Override protected Float convert(JsonElement e){
				return optSoftFloat(e);
			}
		};
	}
	/**
	 * Entries that cannot be read as numbers, such as objects or non-numeric strings, throw
	 * NumberFormatException when converted.
	 */
	public static Iterable<Double> optSoftDoubles(JsonArray o){
		return o==null?null:new ConvertIterable<JsonElement,Double>(o){
			@Override protected Double convert(JsonElement e){
				return optSoftDouble(e);
			}
		};
	}
	
	
}
