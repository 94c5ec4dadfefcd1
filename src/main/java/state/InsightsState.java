package state;

/** Выбранная вкладка периода в диалоге дайджеста экрана инсайтов. */
public final class InsightsState {
    public int selectedTab;
}
