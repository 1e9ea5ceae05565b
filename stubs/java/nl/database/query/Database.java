// Stand-in for the ORM in the form nl.database.query.Database: hands on to Cupboard 2.2.0 and its
// one global instance, CupboardFactory.cupboard().
package nl.database.query;

import android.content.Context;
import android.net.Uri;

import nl.qbusict.cupboard.ProviderCompartment;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class Database {
	private static final Database instance = new Database();

	public static Database getInstance() {
		return instance;
	}

	public Provider with(Context context) {
		return new Provider(context);
	}

	public static class Provider extends ProviderCompartment {
		Provider(Context context) {
			super(cupboard(), context);
		}

		@Override
		public <T> Query<T> query(Uri uri, Class<T> entity) {
			return new Query<T>(uri, entity, this);
		}
	}

	public static class Query<T> extends ProviderCompartment.QueryBuilder<T> {
		Query(Uri uri, Class<T> entity, ProviderCompartment provider) {
			super(uri, entity, provider);
		}

		public Query<T> where(String selection, String... selectionArgs) {
			withSelection(selection, selectionArgs);
			return this;
		}

		public DbCursor<T> execute() {
			return new DbCursor<T>(query());
		}
	}
}
