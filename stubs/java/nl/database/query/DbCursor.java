// Stand-in for the ORM in the form nl.database.query.DbCursor: the rows of a query as entities,
// handed on to Cupboard 2.2.0's QueryResultIterable.
package nl.database.query;

import java.util.Iterator;

import nl.qbusict.cupboard.QueryResultIterable;

public class DbCursor<T> implements Iterable<T> {
	private final QueryResultIterable<T> result;

	DbCursor(QueryResultIterable<T> result) {
		this.result = result;
	}

	@Override
	public Iterator<T> iterator() {
		return result.iterator();
	}

	public void close() {
		result.close();
	}
}
