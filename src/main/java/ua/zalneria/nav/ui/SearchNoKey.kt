package ua.zalneria.nav.ui

// Типовий contentType: жоден елемент не має типу вмісту.
internal object SearchNoKey : (Any?) -> Any? {
    /**
     * The result is null whatever the argument, including null.
     */
    override fun invoke(item: Any?) = null
}
