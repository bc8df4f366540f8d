/*
 * Holds the fixed search vocabulary: place categories that map query phrasings to OSM tags and a
 * search radius, groups of brand spellings, and a table of renamed cities. match scans the
 * tokenized query words against every category form and returns the best-scoring category, the
 * matched phrase and the leftover words. brandForms and RENAMED are plain lookups over tables
 * built once when the object initializes. Initializers run top to bottom, so FAR_KM and BRANDS are
 * ready before ALL and the init blocks use them. Category forms and RENAMED keys come from
 * SearchIndex.tokenize, so only tokens from that same function compare equal to them.
 */
package ua.zalneria.core.search

/**
 * Категории поиска (OSM-теги и формы слов запроса), написания брендов
 * и переименованные города.
 */
object SearchCategories {

    /** Радиус поиска по умолчанию, км. */
    const val NEAR_KM = 50

    /**
     * One search category: a query whose tokens match any form in words is answered by objects
     * carrying any of the tags in cats, within maxKm.
     */
    class Category(
        /** Ключ категории. */
        val key: String,
        /** OSM-теги категории, например "amenity=fuel". */
        val cats: Set<String>,
        /** Формы запроса (токены), по убыванию числа слов. */
        val words: List<List<String>>,
        /** Радиус поиска, км. */
        val maxKm: Int,
    )

    /** Радиусы поиска (км) для категорий, у которых он отличается от NEAR_KM. */
    private val FAR_KM = mapOf(
        "airport" to 200, "border" to 200,
        "railway" to 100, "halt" to 100, "bus_station" to 100,
        "inspection" to 100, "rest_area" to 100, "charging" to 100,
        "shelter" to 30, "toilets" to 30, "atm" to 30, "parking" to 30,
    )

    /**
     * Order matters: match keeps the earlier category when two forms score the same, because it
     * replaces the best only on a strictly higher score. Each entry is built by createCategory,
     * which reads FAR_KM, so FAR_KM must stay declared above this list or the map would still be
     * null here.
     */
    val ALL: List<Category> = listOf(
        createCategory(
            "fuel", "amenity=fuel",
            "азс", "заправка", "заправки", "автозаправка",
            "бензин", "пальне", "паливо", "топливо", "дизель", "газ", "агзс", "агнкс",
            "fuel", "gas station", "petrol", "petrol station", "gas",
        ),
        createCategory(
            "charging", "amenity=charging_station",
            "зарядка", "зарядна станція", "зарядна",
            "зарядная станция", "зарядная",
            "електрозаправка", "электрозаправка",
            "зарядка електромобіля", "зарядка электромобиля", "charging", "charging station", "ev charger", "charger",
        ),
        createCategory(
            "pharmacy", "amenity=pharmacy",
            "аптека", "аптеки", "ліки", "лекарства", "pharmacy", "drugstore", "chemist",
        ),
        createCategory(
            "atm", "amenity=atm",
            "банкомат", "банкомати", "банкоматы", "готівка", "наличные", "atm", "cash machine", "cash",
        ),
        createCategory(
            "bank", "amenity=bank",
            "банк", "відділення банку", "отделение банка", "bank",
        ),
        createCategory(
            "car_wash", "amenity=car_wash",
            "мийка", "автомийка", "мойка", "автомойка", "помити машину", "помыть машину", "car wash", "carwash",
        ),
        createCategory(
            "tyres", "shop=tyres",
            "шиномонтаж", "шини", "шины", "вулканізація", "вулканизация", "tyres", "tires", "tyre shop", "tire shop",
        ),
        createCategory(
            "car_repair", "shop=car_repair shop=tyres",
            "сто", "автосервіс", "автосервис", "ремонт авто", "автомайстерня",
            "автомастерская", "автослюсар", "car repair", "garage", "mechanic", "auto repair",
        ),
        createCategory(
            "car_parts", "shop=car_parts",
            "автозапчастини", "автозапчасти", "запчастини", "запчасти", "car parts", "auto parts",
        ),
        createCategory(
            "inspection", "amenity=vehicle_inspection",
            "техогляд", "техосмотр", "vehicle inspection",
        ),
        createCategory(
            "air", "amenity=compressed_air",
            "підкачка шин", "подкачка шин", "підкачати колеса",
            "подкачать колеса", "компресор", "компрессор", "air pump",
        ),
        createCategory(
            "toilets", "amenity=toilets",
            "туалет", "туалети", "туалеты", "вбиральня", "wc", "toilet", "toilets", "restroom", "restrooms",
        ),
        createCategory(
            "shelter", "emergency=bomb_shelter",
            "укриття", "укрытие", "бомбосховище", "бомбоубежище", "сховище", "убежище", "shelter", "bomb shelter",
        ),
        createCategory(
            "border", "barrier=border_control amenity=border_control",
            "кпп", "пункт пропуску", "пункт пропуска", "кордон",
            "граница", "митниця", "таможня", "border", "border crossing", "border control", "checkpoint", "customs",
        ),
        createCategory(
            "parcel_locker", "amenity=parcel_locker",
            "поштомат", "почтомат", "постомат", "parcel locker", "locker",
        ),
        createCategory(
            "post", "amenity=post_office",
            "пошта", "почта", "відділення пошти", "отделение почты", "post office", "post",
        ),
        createCategory(
            "fast_food", "amenity=fast_food",
            "фастфуд", "фаст-фуд", "швидка їжа", "быстрая еда", "бургери", "бургеры", "шаурма", "fast food", "fastfood",
        ),
        createCategory(
            "food", "amenity=restaurant amenity=cafe amenity=fast_food",
            "поїсти", "поесть", "їжа", "еда", "де поїсти", "где поесть", "food", "eat",
        ),
        createCategory(
            "restaurant", "amenity=restaurant",
            "ресторан", "ресторани", "рестораны", "restaurant",
        ),
        createCategory(
            "cafe", "amenity=cafe",
            "кафе", "кав'ярня", "кавярня", "кофейня", "кава", "кофе", "cafe", "coffee",
        ),
        createCategory(
            "lodging", "tourism=hotel tourism=motel tourism=guest_house tourism=hostel",
            "нічліг", "ночлег", "переночувати", "переночевать", "де переночувати", "где переночевать",
            "житло", "жилье", "lodging", "accommodation",
        ),
        createCategory(
            "hotel", "tourism=hotel",
            "готель", "готелі", "отель", "гостиница", "hotel",
        ),
        createCategory(
            "motel", "tourism=motel",
            "мотель", "motel",
        ),
        createCategory(
            "guest_house", "tourism=guest_house",
            "гостьовий будинок", "гостевой дом", "садиба", "усадьба", "guest house", "guesthouse",
        ),
        createCategory(
            "hostel", "tourism=hostel",
            "хостел", "hostel",
        ),
        createCategory(
            "parking", "amenity=parking",
            "парковка", "паркінг", "парковки", "паркинг",
            "стоянка", "автостоянка", "припаркуватися", "припарковаться", "parking", "car park", "parking lot",
        ),
        createCategory(
            "rest_area", "highway=rest_area highway=services",
            "місце відпочинку", "место отдыха", "зона відпочинку", "зона отдыха",
            "стоянка для відпочинку", "стоянка для отдыха", "rest area", "rest stop", "services",
        ),
        createCategory(
            "hospital", "amenity=hospital",
            "лікарня", "больница", "шпиталь", "госпиталь", "госпіталь", "hospital",
        ),
        createCategory(
            "clinic", "amenity=clinic amenity=hospital",
            "поліклініка", "поликлиника", "клініка", "клиника", "амбулаторія", "амбулатория", "медпункт", "лікар", "врач", "clinic", "doctor",
        ),
        createCategory(
            "ambulance", "emergency=ambulance_station",
            "швидка", "швидка допомога", "скорая", "скорая помощь", "ambulance",
        ),
        createCategory(
            "police", "amenity=police",
            "поліція", "полиция", "відділок", "участок", "police",
        ),
        createCategory(
            "fire", "amenity=fire_station",
            "пожежна", "пожежна частина", "пожарная", "пожарная часть", "дснс", "fire station",
        ),
        createCategory(
            "supermarket", "shop=supermarket",
            "супермаркет", "продукти", "продукты", "магазин", "продуктовий", "продуктовый", "supermarket", "grocery", "groceries", "shop", "store",
        ),
        createCategory(
            "mall", "shop=mall",
            "трц", "тц", "торговий центр", "торговый центр", "молл", "mall", "shopping mall", "shopping centre", "shopping center",
        ),
        createCategory(
            "hardware", "shop=hardware",
            "будматеріали", "стройматериалы", "господарський", "хозяйственный", "hardware", "hardware store",
        ),
        createCategory(
            "market", "amenity=marketplace",
            "ринок", "рынок", "базар", "market", "marketplace",
        ),
        createCategory(
            "metro", "station=subway",
            "метро", "станція метро", "станция метро", "метрополітен", "metro", "subway", "metro station", "subway station",
        ),
        createCategory(
            "railway", "railway=station building=train_station",
            "вокзал", "залізничний вокзал", "жд вокзал",
            "железнодорожный вокзал", "train station", "railway station",
        ),
        createCategory(
            "halt", "railway=station railway=halt building=train_station",
            "залізнична станція", "железнодорожная станция",
            "станція", "станция", "зупинний пункт", "платформа",
            "електричка", "электричка", "train stop",
        ),
        createCategory(
            "bus_station", "amenity=bus_station",
            "автовокзал", "автостанція", "автостанция", "bus station",
        ),
        createCategory(
            "airport", "aeroway=aerodrome",
            "аеропорт", "аэропорт", "летовище", "airport",
        ),
        createCategory(
            "school", "amenity=school",
            "школа", "ліцей", "лицей", "гімназія", "гимназия", "school",
        ),
        createCategory(
            "kindergarten", "amenity=kindergarten",
            "садок", "дитсадок", "дитячий садок", "детский сад", "садик", "kindergarten",
        ),
        createCategory(
            "university", "amenity=university amenity=college",
            "університет", "университет", "інститут", "институт", "коледж", "колледж", "university", "college",
        ),
        createCategory(
            "townhall", "amenity=townhall",
            "мерія", "мэрия", "міськрада", "горсовет", "сільрада", "сельсовет", "town hall", "city hall",
        ),
        createCategory(
            "worship", "amenity=place_of_worship",
            "церква", "церковь", "храм", "собор", "костел", "синагога", "мечеть", "church", "temple", "synagogue", "mosque",
        ),
        createCategory(
            "museum", "tourism=museum",
            "музей", "museum",
        ),
        createCategory(
            "park", "leisure=park",
            "парк", "сквер", "park",
        ),
        createCategory(
            "stadium", "leisure=stadium",
            "стадіон", "стадион", "stadium",
        ),
        createCategory(
            "residential", "landuse=residential",
            "жк", "житловий комплекс", "жилой комплекс", "жилкомплекс", "residential complex",
        ),
        createCategory(
            "allotments", "landuse=allotments",
            "снт", "садове товариство", "садовое товарищество",
            "садовий кооператив", "дачний кооператив", "дачный кооператив", "дачі", "дачи",
        ),
    )

    /** Бренды: каждая группа - написания одного названия. */
    private val BRANDS: List<List<String>> = listOf(
        listOf("wog", "вог"),
        listOf("okko", "окко"),
        listOf("атб", "atb"),
        listOf("сільпо", "silpo", "сильпо"),
        listOf("socar", "сокар"),
        listOf("upg", "юпг"),
        listOf("брсм", "brsm"),
        listOf("shell", "шелл"),
        listOf("amic", "амік", "амик"),
        listOf("укрнафта", "ukrnafta"),
        listOf("klo", "кло"),
        listOf("glusco", "глуско"),
        listOf("motto", "мотто"),
        listOf("авіас", "avias", "авиас"),
        listOf("mango", "манго"),
        listOf("mcdonalds", "макдональдс", "макдональдз", "макдональдс", "макдак", "mcdonald"),
        listOf("kfc", "кфс"),
        listOf("приватбанк", "privatbank", "приват"),
        listOf("ощадбанк", "oschadbank", "ощад"),
        listOf("монобанк", "monobank", "моно"),
        listOf("укрпошта", "ukrposhta", "укрпочта"),
        listOf("ашан", "auchan"),
        listOf("епіцентр", "эпицентр", "epicentr", "epicentrk"),
        listOf("novus", "новус"),
        listOf("фора", "fora"),
        listOf("varus", "варус"),
        listOf("metro", "метро"),
        listOf("фоззі", "fozzy", "фоззи"),
        listOf("rozetka", "розетка"),
        listOf("eva", "єва", "ева"),
        listOf("аврора", "avrora"),
        listOf("леруа", "leroy"),
        listOf("ikea", "ікеа", "икеа"),
        listOf("lidl", "лідл", "лидл"),
        listOf("spar", "спар"),
        listOf("велмарт", "velmart"),
        listOf("велика", "velyka"),
        listOf("ionity", "іоніті"),
        listOf("tesla", "тесла"),
        listOf("toka", "тока"),
        listOf("yasno", "ясно"),
        listOf("автолюкс", "autolux"),
        listOf("meest", "міст"),
    )

    /**
     * Для каждого написания бренда - остальные написания его группы.
     * Неоднозначные обычные слова сюда не попадают.
     */
    private val BRAND_OF: Map<String, List<String>>

    /**
     * Builds BRAND_OF after BRANDS is initialized, mapping each spelling to the other spellings in
     * its group.
     */
    init {
        val m = HashMap<String, List<String>>()
        for (g in BRANDS) {
            for (w in g) {
                // Ambiguous common words are never keys, but they stay in the value lists of their
                // siblings. For example, brandForms("metro") gives [метро], while
                // brandForms("метро") gives an empty list.
                if (w != "велика" && w != "міст" && w != "метро" && w != "ясно" && w != "моно" && w != "ева") {
                    // Excludes only the key's own spelling, so a group of three yields two
                    // alternatives for each of its three keys.
                    m[w] = g.filter { it != w }
                }
            }
        }
        // Assigned once here, so BRAND_OF can stay a val without an initializer at its
        // declaration.
        BRAND_OF = m
    }

    /** Другие написания бренда; пусто, если слово не бренд. */
    fun brandForms(word: String): List<String> = BRAND_OF[word] ?: emptyList()

    /**
     * Переименованные города: старое название (токены через пробел) ->
     * пара (новое название, первое из старых названий).
     */
    val RENAMED: Map<String, Pair<String, String>>

    /**
     * Builds RENAMED, keyed by the tokenized old name, so a lookup must use the same tokens joined
     * by single spaces.
     */
    init {
        val m = HashMap<String, Pair<String, String>>()

        // The first old name is also returned as the canonical former name for every variant
        // passed in the same call.
        fun add(target: String, vararg old: String) {
            // If two spellings tokenize to the same key, the later put just rewrites an identical
            // pair, because all variants in one call share target and old[0]. For example, the key
            // for Ильичевск maps to (Чорноморськ, Іллічівськ).
            for (o in old) m[SearchIndex.tokenize(o).joinToString(" ")] = Pair(target, old[0])
        }

        add("Чорноморськ", "Іллічівськ", "Ильичевск", "Ильичёвск", "Illichivsk", "Ilyichevsk")
        // Both hyphenated and spaced spellings are listed, so either form of the query hits a key
        // however the tokenizer treats the hyphen.
        add(
            "Переяслав", "Переяслав-Хмельницький", "Переяслав-Хмельницкий",
            "Переяслав Хмельницький", "Переяслав Хмельницкий", "Pereiaslav-Khmelnytskyi",
        )
        add(
            "Звягель", "Новоград-Волинський", "Новоград-Волынский",
            "Новоград Волинський", "Новоград Волынский", "Novohrad-Volynskyi",
        )
        add("Вараш", "Кузнецовськ", "Кузнецовск", "Kuznetsovsk")
        // Assigned once, after all add calls have filled m.
        RENAMED = m
    }

    /**
     * Result of match. phrase holds the query tokens that matched the form, and rest holds every
     * other token in its original order. exact is false when the last token matched only as a
     * prefix of a one-token form.
     */
    class Match(val category: Category, val rest: List<String>, val phrase: List<String>, val exact: Boolean)

    /**
     * Each form is tokenized once here, so match compares tokens directly and never re-tokenizes
     * category words.
     */
    private fun createCategory(key: String, tags: String, vararg words: String): Category {
        /**
         * Splits on single spaces. For example, "shop=car_repair shop=tyres" gives the set
         * {shop=car_repair, shop=tyres}.
         */
        val cats = tags.split(' ').toSet()
        /**
         * The sort is stable, so forms of equal length keep their listed order. Longer forms come
         * first, which lets strong matches raise bestScore early so that shorter forms are pruned.
         */
        val forms = words.map { SearchIndex.tokenize(it) }.sortedByDescending { it.size }
        /**
         * Categories missing from FAR_KM fall back to NEAR_KM. For example, airport gets 200 and
         * fuel gets 50.
         */
        return Category(key, cats, forms, FAR_KM[key] ?: NEAR_KM)
    }

    /**
     * Ищет в словах запроса лучшую форму категории: длинная форма важнее
     * короткой, точное совпадение - неточного.
     */
    fun match(words: List<String>): Match? {
        // Stays null when no form matches, which is also the result for an empty query.
        var best: Match? = null
        // Starts at 0, so any match wins first, since the lowest possible score is 2 (one inexact
        // token).
        var bestScore = 0
        // Every category and form is tried. There is no early exit, because a later category can
        // still score higher.
        for (c in ALL) {
            // Scores rank forms: an exact one-token form is 3, an inexact one-token form is 2 and
            // an exact two-token form is 5. For the tokens [станція, метро], metro's two-token
            // form scores 5 and beats halt's single станція at 3.
            for (w in c.words) {
                // очки формы: удвоенное число слов плюс один за точное совпадение
                if (w.size * 2 + 1 <= bestScore || w.size > words.size) continue
                // The range is never negative here, because forms longer than the query were
                // skipped above. Each s is a start position where the whole form fits.
                for (s in 0..words.size - w.size) {
                    // Reset at every start position, so an inexact attempt at one position does
                    // not taint another.
                    var exact = true
                    // all stops at the first token that fails, so exact can only be cleared by a
                    // token that actually matched as a prefix.
                    val ok = w.indices.all { j ->
                        (words[s + j] == w[j]) || run {
                            // последнее слово запроса может быть началом однословной формы
                            if (s + j == words.size - 1 && words[s + j].length >= 4 &&
                                w[j].startsWith(words[s + j]) && w.size == 1
                            ) {
                                // The prefix rule applies only to the last query token with at
                                // least 4 characters. For example, the tokens [де, запр] match the
                                // one-token form заправка inexactly, leaving rest [де].
                                exact = false
                                true
                            } else {
                                false
                            }
                        }
                    }
                    // Computed even when ok is false, but only used after the check below.
                    val score = w.size * 2 + if (exact) 1 else 0
                    if (ok && score > bestScore) {
                        // Drops the matched span by index, so a repeated token outside the span
                        // stays in rest.
                        val rest = words.filterIndexed { i, _ -> i !in s until s + w.size }
                        // words.subList returns a view backed by words, so phrase reflects the
                        // caller's list rather than a copy.
                        best = Match(c, rest, words.subList(s, s + w.size), exact)
                        bestScore = score
                        // Stops at the leftmost start for this form. An inexact match is possible
                        // only at the last start, so an exact match earlier in the query is always
                        // found first.
                        break
                    }
                }
            }
        }
        // The returned match has the highest score; on a tie it is the first form seen, going by
        // category order and then form order.
        return best
    }
}
