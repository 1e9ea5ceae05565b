// Stand-in for the ORM in the form nl.orm.core.OrmManager: hands on to Cupboard 2.2.0 and its one
// global instance, CupboardFactory.cupboard().
package nl.orm.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nl.qbusict.cupboard.DatabaseCompartment;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class OrmManager {
	private static final OrmManager instance = new OrmManager();

	public static OrmManager getInstance() {
		return instance;
	}

	public void register(Class<?> entity) {
		cupboard().register(entity);
	}

	public String tableName(Class<?> entity) {
		return cupboard().getTable(entity);
	}

	public Db forDatabase(SQLiteDatabase db) {
		return new Db(cupboard().withDatabase(db));
	}

	public static class Db {
		private final DatabaseCompartment db;

		Db(DatabaseCompartment db) {
			this.db = db;
		}

		public void createTables() {
			db.createTables();
		}

		public void upgradeTables() {
			db.upgradeTables();
		}

		/** Inserts, or replaces the row with the same _id; returns the row id. */
		public long save(Class<?> entity, ContentValues values) {
			return db.put(entity, values);
		}

		public boolean deleteById(Class<?> entity, long id) {
			return db.delete(entity, id);
		}

		public int delete(Class<?> entity, String selection, String... selectionArgs) {
			return db.delete(entity, selection, selectionArgs);
		}

		public <T> Query<T> query(Class<T> entity) {
			return new Query<T>(db.query(entity));
		}
	}

	public static class Query<T> {
		private final DatabaseCompartment.QueryBuilder<T> query;

		Query(DatabaseCompartment.QueryBuilder<T> query) {
			this.query = query;
		}

		public Query<T> where(String selection, String... selectionArgs) {
			query.withSelection(selection, selectionArgs);
			return this;
		}

		public Query<T> orderBy(String order) {
			query.orderBy(order);
			return this;
		}

		public Query<T> byId(long id) {
			query.byId(id);
			return this;
		}

		public Cursor cursor() {
			return query.getCursor();
		}
	}
}
