/*
 * On a change with button 0, gets a new navigation from Client, stores it on the view, then has
 * the view handle it; other button values are ignored.
 */
package app.linkage;

class SelectionHandler
implements ChangeListener
{
    final BaseView game;
    SelectionHandler(BaseView game)
    {
        this.game=game;
    }
    @Override
    public void onChange(int x, int y, int button)
    {
        if(button == 0)
        {
            Navigation navigation=Client.createNavigation();
            game.setNavigation(navigation);
            game.handleNavigation(navigation);
        }
    }
}
