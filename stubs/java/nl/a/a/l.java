// Stand-in for the ORM in the form nl.a.a.l: the rows of a cursor as entities, handed on to
// Cupboard 2.2.0's QueryResultIterable; a() closes the cursor.
package nl.a.a;

import java.util.Iterator;

import nl.qbusict.cupboard.QueryResultIterable;

public class l<T> implements Iterable<T> {
	private final QueryResultIterable<T> result;

	l(QueryResultIterable<T> result) {
		this.result = result;
	}

	@Override
	public Iterator<T> iterator() {
		return result.iterator();
	}

	public void a() {
		result.close();
	}
}
