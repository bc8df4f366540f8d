package ua.zalneria.nav.ui

// Типовий contentType: жоден елемент не має типу вмісту.
internal object RegionNoKey : (Any?) -> Any? {
    /**
     * The argument is ignored, and null input also yields null.
     */
    override fun invoke(item: Any?) = null
}
