package app.game;

public final class KeyActionMapper extends BaseKeyMapper {

    public final char keyToAction(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1:
                return '\u0005';

            case 2:
                return '\u0003';

            case 5:
                return '\u0004';

            case 6:
                return '\u0006';

            case 8:
            case 23:
                return '\t';

            case 20:
                return '\u0002';

            case 21:
                return '\0';

            case 22:
                return '\u0001';

            default:
                return '\b';
        }
    }
}
