package rm.com.audiowave;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int animateExpansion = 2130968627;
        public static final int chunkHeight = 2130968807;
        public static final int chunkRadius = 2130968808;
        public static final int chunkSpacing = 2130968809;
        public static final int chunkWidth = 2130968810;
        public static final int minChunkHeight = 2130969507;
        public static final int progress = 2130969627;
        public static final int touchable = 2130969920;
        public static final int waveColor = 2130969969;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int AudioWaveView_animateExpansion = 0;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_touchable = 7;
        public static final int AudioWaveView_waveColor = 8;
        public static final int[] AudioWaveView = {2130968627, 2130968807, 2130968808, 2130968809, 2130968810, 2130969507, 2130969627, 2130969920, 2130969969};

        private styleable() {
        }
    }
}
