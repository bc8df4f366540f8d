/*
 * Holds static map data shared by the offline-maps code: a style address string and a fixed list
 * of Oblast records.
 */
package ua.zalneria.nav.maps;

import java.util.List;

import collections.ListFactory;

public final class OfflineMapsKt {
    /**
     * This is a public constant, so other code reads the address directly rather than through a
     * getter.
     */
    public static final String STYLE_URL = "https://tiles.openfreemap.org/styles/liberty";
    /**
     * Built once at class initialisation with 25 entries. Each entry is a Ukrainian region name
     * followed by four doubles passed to the Oblast constructor. The names run in Ukrainian
     * alphabetical order, except that the Crimea and Sevastopol entry comes last. Two entries
     * combine a region with a city.
     */
    private static final List<Oblast> OBLASTS = ListFactory.listOf(new Oblast[]{new Oblast("Вінницька", 27.35d, 47.95d, 30.05d, 49.9d), new Oblast("Волинська", 23.55d, 50.25d, 26.2d, 51.95d), new Oblast("Дніпропетровська", 32.85d, 47.4d, 36.3d, 49.3d), new Oblast("Донецька", 36.5d, 46.85d, 39.0d, 49.25d), new Oblast("Житомирська", 27.15d, 49.55d, 29.65d, 51.65d), new Oblast("Закарпатська", 22.1d, 47.85d, 24.65d, 49.1d), new Oblast("Запорізька", 34.15d, 46.05d, 37.25d, 48.2d), new Oblast("Івано-Франківська", 23.6d, 47.7d, 25.8d, 49.55d), new Oblast("Київська і Київ", 29.25d, 49.15d, 32.2d, 51.55d), new Oblast("Кіровоградська", 30.75d, 47.7d, 33.9d, 49.25d), new Oblast("Луганська", 37.8d, 47.8d, 40.25d, 50.1d), new Oblast("Львівська", 22.6d, 48.7d, 25.5d, 50.65d), new Oblast("Миколаївська", 30.2d, 46.3d, 33.2d, 48.25d), new Oblast("Одеська", 28.2d, 45.2d, 31.0d, 48.0d), new Oblast("Полтавська", 32.0d, 48.75d, 35.5d, 50.6d), new Oblast("Рівненська", 25.05d, 50.0d, 27.7d, 51.95d), new Oblast("Сумська", 32.95d, 50.1d, 35.65d, 52.4d), new Oblast("Тернопільська", 24.7d, 48.5d, 26.7d, 50.3d), new Oblast("Харківська", 34.8d, 48.55d, 38.1d, 50.45d), new Oblast("Херсонська", 32.2d, 45.95d, 35.3d, 47.6d), new Oblast("Хмельницька", 26.0d, 48.45d, 28.0d, 50.6d), new Oblast("Черкаська", 29.6d, 48.45d, 32.95d, 50.25d), new Oblast("Чернівецька", 24.95d, 47.7d, 27.5d, 48.7d), new Oblast("Чернігівська", 30.4d, 50.55d, 33.5d, 52.4d), new Oblast("АР Крим і Севастополь", 32.45d, 44.35d, 36.7d, 46.3d)});

    /**
     * Returns the single static instance, so every caller shares the same list object.
     */
    public static final List<Oblast> getOBLASTS() {
        return OBLASTS;
    }
}
