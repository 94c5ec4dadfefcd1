package state;

/** Выбранная вкладка периода в диалоге дайджеста экрана инсайтов: 0 — неделя, 1 — месяц. */
public final class InsightsState {
    public int selectedTab;
}
