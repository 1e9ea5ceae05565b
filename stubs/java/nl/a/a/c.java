// Stand-in for the ORM in the form nl.a.a.c: hands on to Cupboard 2.2.0 and its one global
// instance, CupboardFactory.cupboard(). a() is the instance, b(Class) its withEntity, a(Cursor)
// withCursor, a(Context) withContext and a(ArrayList) withOperations.
package nl.a.a;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import nl.qbusict.cupboard.CursorCompartment;
import nl.qbusict.cupboard.EntityCompartment;
import nl.qbusict.cupboard.ProviderCompartment;
import nl.qbusict.cupboard.ProviderOperationsCompartment;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class c {
	private static final c instance = new c();

	public static c a() {
		return instance;
	}

	public <T> Entity<T> b(Class<T> entity) {
		return new Entity<T>(entity);
	}

	public Rows a(Cursor cursor) {
		return new Rows(cursor);
	}

	public Provider a(Context context) {
		return new Provider(context);
	}

	public Operations a(ArrayList<ContentProviderOperation> operations) {
		return new Operations(operations);
	}

	public static class Entity<T> extends EntityCompartment<T> {
		Entity(Class<T> entity) {
			super(cupboard(), entity);
		}

		public ContentValues a(T entity) {
			return toContentValues(entity);
		}

		public ContentValues a(T entity, ContentValues values) {
			return toContentValues(entity, values);
		}
	}

	public static class Rows extends CursorCompartment {
		Rows(Cursor cursor) {
			super(cupboard(), cursor);
		}

		public <T> l<T> b(Class<T> entity) {
			return new l<T>(iterate(entity));
		}

		/** The entity at the first (or next) row, or null; the cursor stays open. */
		public <T> T c(Class<T> entity) {
			return get(entity);
		}
	}

	public static class Provider extends ProviderCompartment {
		Provider(Context context) {
			super(cupboard(), context);
		}

		public <T> Uri a(Uri uri, T entity) {
			return put(uri, entity);
		}

		public <T> T a(Uri uri, Class<T> entity) {
			return get(uri, entity);
		}

		public <T> Query<T> b(Uri uri, Class<T> entity) {
			return new Query<T>(uri, entity, this);
		}
	}

	public static class Query<T> extends ProviderCompartment.QueryBuilder<T> {
		Query(Uri uri, Class<T> entity, ProviderCompartment provider) {
			super(uri, entity, provider);
		}

		public Query<T> a(String selection, String... selectionArgs) {
			withSelection(selection, selectionArgs);
			return this;
		}

		public l<T> a() {
			return new l<T>(query());
		}

		public T b() {
			return get();
		}
	}

	public static class Operations extends ProviderOperationsCompartment {
		Operations(ArrayList<ContentProviderOperation> operations) {
			super(cupboard(), operations);
		}

		public <T> Operations a(Uri uri, T entity) {
			put(uri, entity);
			return this;
		}
	}
}
