package no.telriza.optimalist.client

/**
 * quantity is null when the text does not begin with a number.
 */
class LabelAndQuantity(val label: String, val quantity: String? = null) {

    companion object {

        /**
         * Parses a line of text into a label and an optional quantity.
         *
         * The line may begin with the quantity and possibly a blank-space,
         * and the line should continue with the label.
         *
         * If a quantity is present at the beginning of the line, it will be removed from the
         * label and returned as the quantity.
         */
        fun parse(text: String): LabelAndQuantity {
            // Empty text gives an empty label and no quantity.
            if(text.isEmpty())
                return LabelAndQuantity(text)

            // Replace tabs with spaces
            var label = text.replace("\t", " ")

            // Remove any characters that are neither letters, digits nor spaces
            var i = 0
            while (i < label.length) {
                val c = label[i]
                if (!c.isLetterOrDigit() && c != ' ')
                    // The index is not advanced after a removal, so the character that moved into
                    // this position is checked next.
                    label = label.removeRange(i, i + 1)
                else
                    i += 1
            }

            // Replace multiple spaces with single spaces
            label = label.replace(Regex(" {2,}"), " ")

            // Check if text begins with something like "3x milk"
            label = if (label.contains(" "))
                // "3x milk" becomes "3 milk". Only applies when a space exists, so a lone "3x" is
                // left as it is.
                label.replace(Regex("^([0-9]+)[a-z]+")) { it.groups[1]!!.value }
            else
                label

            // Check if text begins with some number
            val quantity = if (label.contains(Regex("^[0-9]+")))
                // "12 eggs" gives quantity "12"; the label then becomes "eggs".
                label.replace(Regex("^([0-9]+).*")) { it.groups[1]!!.value }
            else
                null

            // Remove quantity and following whitespace or tabs
            label = label.replace(Regex("^[0-9]+"), "")
            label = label.replace(Regex("^[ |\t]+"), "")

            return LabelAndQuantity(label, quantity)
        }
    }
}
