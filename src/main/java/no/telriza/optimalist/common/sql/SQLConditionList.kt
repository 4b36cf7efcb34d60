package no.telriza.optimalist.common.sql

/**
 * A list of conditions for WHERE expressions in SQL queries.
 */
class SQLConditionList {

    private val _conditionList = ArrayList<String>()
    val conditionList: List<String>
        get() = _conditionList

    /**
     * Returns a standardized where expression string. If there are no conditions, it returns null
     */
    val whereClause: String?
        get() = if (conditionList.isEmpty()) null
        else "where ${conditionList.joinToString(" and ")}"

    fun put(condition: String): SQLConditionList {
        _conditionList.add(condition)
        return this
    }

    /**
     * Null gives "is null" because "= null" never matches in SQL; single quotes in strings are
     * doubled, e.g. it's becomes 'it''s'.
     */
    fun put(columnName: String, value: Any?): SQLConditionList {
        return put(
            "[$columnName]" + when (value) {
                null -> " is null"
                is String -> "='${value.replace("'", "''")}'"
                else -> "=$value"
            }
        )
    }

    companion object {
        /**
         * Returns null when no pairs are given.
         */
        fun buildWhereClause(vararg conditions: Pair<String, Any?>): String? {
            val list = SQLConditionList()
            for ((key, value) in conditions) {
                list.put(key, value)
            }
            return list.whereClause
        }
    }

}
