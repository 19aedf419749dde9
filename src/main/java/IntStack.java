/**
 * Growable stack of ints that keeps its elements in a directly accessible array. The array is
 * allocated on the first push at initialCapacity, which defaults to 10, and doubles whenever it
 * fills.
 */
class IntStack {
	int[] data;
	int size;
	
	private int capacity;
	int initialCapacity;

	void push(int val) {
		if (size >= capacity) {
			if (data == null) {
				capacity = initialCapacity;
				data = new int[capacity];
			} else {
				int[] oldData = data;
				capacity *= 2;
				data = new int[capacity];
				if (size > 0)
					System.arraycopy(oldData, 0, data, 0, size);
			}
		}
		data[size++] = val;
	}
	
	int pop() {
		return data[--size];
	}
	
	void removeAt(int ndx) {
		if (ndx < --size)
			System.arraycopy(data, ndx + 1, data, ndx, size - ndx);
	}
	
	private final void initDefaults() {
		initialCapacity = 10;
	}
	
	public IntStack() {
		initDefaults();
	}
}
