/*
 * Fills plain Java objects from JSON by reflection: parse creates an instance with the class's
 * no-argument constructor, turns a String or JSONObject input into a JSONObject and passes it to
 * processJson with the field map that ClassFieldMap gives for the object's class. processJson
 * walks each JSON key, finds the matching field and converts the value by its kind: it recurses
 * into parse for nested objects, into parseMap for Map fields, into parseArray or parseList for
 * arrays, and builds scalars through a String constructor. A failure on one key is logged through
 * ParserLog and parsing goes on with the next key.
 */
package com.lorretor.android.parser.json;

import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.FieldWrapper;
import com.lorretor.android.parser.Parser;
import com.lorretor.android.parser.ParserLog;
import com.lorretor.android.parser.ParserUtils;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.reflection.ReflectionUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result is the type being filled, InputType a JSON object or its text, and ListInputType a JSON
 * array or its text; the casts between them are unchecked.
 */
public class JSONParser<Result, InputType, ListInputType> implements Parser<Result, InputType, ListInputType> {

	@Override
	public Result parse( Class clazz, InputType input ) {
		Object result = null;
		try {
			// Needs an accessible no-argument constructor; if creation fails the error is logged,
			// res stays null, the parse call below does nothing and null is returned.
			result = clazz.newInstance();
		} catch ( Throwable ex ) {
			ParserLog.printStackTrace( ex );
		}
		Result res = (Result) result;
		parse( res, input );
		return res;
	}

	@Override
	public void parse( Result result, InputType input ) {
		JSONObject obj = null;
		// Any other input type, or text that is not a valid JSON object, leaves obj null and the
		// result untouched.
		if ( input instanceof String ) {
			try {
				obj = new JSONObject( (String) input );
			} catch ( JSONException exc ) {
				obj = null;
			}
		} else if ( input instanceof JSONObject ) {
			obj = (JSONObject) input;
		}
		if ( obj != null && result != null ) {
			result = processJson( result, obj, ClassFieldMap.getFieldMap( result.getClass() ) );
		}
	}

	@Override
	public <P extends List<Result>> P parseList( Class listClass, Class clazz, ListInputType input ) {
		JSONArray listObj = null;
		if ( input instanceof String ) {
			try {
				listObj = new JSONArray( (String) input );
			} catch ( JSONException exc ) {
				listObj = null;
			}
		} else if ( input instanceof JSONArray ) {
			listObj = (JSONArray) input;
		}

		List res = null;
		try {
			// listClass must be a concrete List with a no-argument constructor, such as ArrayList;
			// otherwise the error is logged and null is returned.
			res = (List) listClass.newInstance();
			if ( listObj != null ) {
				int length = listObj.length();
				for ( int i = 0; i < length; ++i ) {
					try {
						// Element types under java.lang, e.g. String or Integer, get the raw value
						// that org.json returns; other types go through parse as nested objects,
						// and an element that cannot be read is logged and skipped.
						if ( clazz.getName().startsWith( "java.lang" ) ) {
							res.add( listObj.get( i ) );
						} else {
							res.add( parse( clazz, (InputType) listObj.get( i ) ) );
						}
					} catch ( JSONException ex ) {
						ParserLog.printStackTrace( ex );
					}
				}
			}
		} catch ( InstantiationException | IllegalAccessException ex ) {
			ParserLog.printStackTrace( ex );
		}
		return (P) res;
	}

	@Override
	public <Q extends Map> Q parseMap( FieldWrapper wrapper, InputType input ) {
		// Only a JSONObject input is handled; text input or a failure yields null.
		if ( input instanceof JSONObject ) {
			try {
				return (Q) ParserUtils.parseHashMap( wrapper, (JSONObject) input );
			} catch ( IllegalAccessException e ) {
				ParserLog.printStackTrace( e );
			} catch ( InstantiationException e ) {
				ParserLog.printStackTrace( e );
			}

		}
		return null;
	}

	@Override
	public <P> P[] parseArray( Class<P> clazz, ListInputType listInput ) {
		// Unlike parseList, the input must already be a JSONArray; the array is sized up front, so
		// an element that cannot be read keeps its default value.
		JSONArray listObj = (JSONArray) listInput;
		P[] res = (P[]) Array.newInstance( clazz, listObj.length() );
		for ( int i = 0; i < listObj.length(); ++i ) {
			try {
				if ( clazz.getName().startsWith( "java.lang" ) ) {
					Array.set( res, i, listObj.get( i ) );
				} else {
					Array.set( res, i, parse( clazz, (InputType) listObj.get( i ) ) );
				}
			} catch ( JSONException ex ) {
				ParserLog.printStackTrace( ex );
			}
		}
		return res;
	}

	/**
	 * Finds the first type argument of the nearest generic superclass, used for fields declared
	 * with a type variable: for class B extends A<Foo>, passing B stops at once and returns Foo,
	 * and for C extends B it first steps up to B. Throws when c extends Object directly and
	 * returns null when no parameterized superclass is found; the result is a Class for A<Foo> but
	 * a ParameterizedType for A<ArrayList<Foo>>.
	 */
	public Object getClass( Class c ) {
		if ( Object.class.getSimpleName().equals( c.getSuperclass().getSimpleName() ) ) {
			throw new IllegalArgumentException( "Default constructor does not support direct instantiation" );
		} else {
			while ( !Object.class.getSimpleName().equals( c.getSuperclass().getSimpleName() )
					&& !( c.getGenericSuperclass() instanceof ParameterizedType ) ) {
				c = c.getSuperclass();
			}
		}
		if ( c.getGenericSuperclass() instanceof ParameterizedType ) {
			return ( (ParameterizedType) c.getGenericSuperclass() ).getActualTypeArguments()[0];
		}

		return null;
	}

	public Result processJson( Result result, JSONObject obj, HashMap<String, FieldWrapper> map ) {
		// JSON keys missing from the map are ignored, and fields with no matching key keep their
		// values.
		Iterator<String> iter = obj.keys();
		while ( iter.hasNext() ) {
			String key = iter.next();
			try {
				FieldWrapper field = map.get( key );
				if ( field != null ) {
					Object value = obj.get( key );
					field.setAccessible( true );

					// We have a field handler and the object is not parsible
					if ( field.hasHandler() && !( result instanceof FieldParsible ) ) {
						field.set( result, value );
						continue;
					}
					// skip fields that the object parses itself
					if ( !( result instanceof FieldParsible && ( (FieldParsible) result ).parseField( key,
					        new Setter( field.toField(), result ), value ) ) ) {
						// Reached when the object is not FieldParsible or its parseField returned
						// false for this key.
						if ( value instanceof JSONObject ) {
							// A JSON object cannot fill a primitive field, so the field is left
							// unchanged.
							if ( field.toField().getType().isPrimitive() ) {
								ParserLog.printStackTrace( new RuntimeException( "The field type is primitive but the value is a "
								        + value.getClass().getSimpleName() ) );
							} else {
								try {
									if ( ReflectionUtils.implementsInterface( field.toField(), "java.util.Map" ) ) {
										field.set( result, parseMap( field, (InputType) value ) );
									} else {
										// A field typed by the class's own type variable takes its
										// concrete class from getClass, which must be a Class
										// here.
										if ( field.toField().getGenericType() instanceof TypeVariable ) {
											field.set( result,
											        parse( (Class) getClass( result.getClass() ), (InputType) value ) );
										} else {
											field.set( result, parse( field.getType(), (InputType) value ) );
										}
									}
								} catch ( IllegalAccessException e ) {
									ParserLog.printStackTrace( e );
								}
							}
						} else if ( value instanceof JSONArray ) {
							try {
								if ( field.toField().getType().isArray() ) {
									field.set(
									        result,
									        parseArray( field.toField().getType().getComponentType(),
									                (ListInputType) value ) );
								} else if ( field.toField().getGenericType() instanceof TypeVariable ) {
									// Here the superclass argument must itself be parameterized:
									// A<ArrayList<Foo>> gives list class ArrayList and element
									// class Foo.
									ParameterizedType type = (ParameterizedType) getClass( result.getClass() );
									Class clazz = (Class) type.getActualTypeArguments()[0];
									field.set( result, parseList( (Class) type.getRawType(), clazz, (ListInputType) value ) );
								} else {
									// A field declared as List<Foo> gives element class Foo; a raw
									// List fails this cast, which is logged, and the field is
									// skipped.
									Class clazz = (Class) ( (ParameterizedType) field.toField().getGenericType() )
									        .getActualTypeArguments()[0];
									field.set( result, parseList( field.getType(), clazz, (ListInputType) value ) );
								}
							} catch ( ClassCastException e ) {
								ParserLog.printStackTrace( e );
							}
						} else {
							// Lets try to parse it
							try {
								Constructor constructor = null;
								if ( field.getType().isPrimitive() ) {
									// map the primitive name to its java.lang wrapper class
									String typeName = field.getType().getName();
									// Example: int becomes Int and then Integer, and double
									// becomes Double; the wrapper's String constructor then parses
									// value.toString(), so 42 and "42" both give 42.
									String firstChar = new String( typeName.charAt( 0 ) + "" ).toUpperCase();
									typeName = typeName.replaceFirst( typeName.charAt( 0 ) + "", firstChar );
									if ( typeName.equals( "Int" ) ) {
										typeName = "Integer";
									} else if ( typeName.equals( "Char" ) ) {
										typeName = "Character";
									}
									Class clazz = Class.forName( "java.lang." + typeName );
									constructor = clazz.getConstructor( String.class );
								} else {
									// DateFormat.getInstance uses the default locale's short date
									// and time style; text in any other form throws
									// ParseException, which is logged, and the field stays unset.
									if ( field.getType().equals( java.util.Date.class ) ) {
										DateFormat df = DateFormat.getInstance();
										field.set( result, df.parse( value.toString() ) );
										continue;
									} else {
										// Any other type, String included, needs a public
										// constructor taking a String; without one,
										// NoSuchMethodException is logged.
										constructor = field.getType().getConstructor( String.class );
									}
								}
								field.set( result, constructor.newInstance( value.toString() ) );
							} catch ( InstantiationException e ) {
								ParserLog.printStackTrace( e );
							} catch ( InvocationTargetException e ) {
								ParserLog.printStackTrace( e );
							} catch ( NoSuchMethodException e ) {
								ParserLog.printStackTrace( e );
							} catch ( ClassNotFoundException e ) {
								ParserLog.printStackTrace( e );
							} catch ( ParseException e ) {
								ParserLog.printStackTrace( e );
							}
						}
					}
				}
			} catch ( JSONException e ) {
				ParserLog.printStackTrace( e );
			} catch ( IllegalAccessException e ) {
				ParserLog.printStackTrace( e );
			}
		}
		// Returns the same object it was given, now filled in.
		return result;
	}
}
