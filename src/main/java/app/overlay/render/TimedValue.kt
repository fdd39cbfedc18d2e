package app.overlay.render

abstract class TimedValue<T> {

    companion object {

        //adds value to list if list is empty or adds value to list only if new value differs from previous entry
        @JvmStatic
        fun <T, H: TimedValue<T>> addToListIfValueIsNotOnListEnd(list: ArrayList<H>, toAdd: H) {
            // Compares with the last entry only, so a value can reappear after a different one;
            // equality uses value() equals.
            if(list.isEmpty() || list.last().value() != toAdd.value()) {
                list.add(toAdd)
            }
        }

        //keeps only the last entry, moved to the given time
        @JvmStatic
        fun <T, H: TimedValue<T>> reinitializeListWithLastValueWithTime(list: ArrayList<H>, time: Long): ArrayList<H> {
            if(!list.isEmpty()) {
                val lastItem = list.last()
                lastItem.time = time
                return ArrayList<H>().apply {
                    add(lastItem)
                }
            }

            return list
        }

    }

    abstract var time: Long
    abstract fun value(): T

}
